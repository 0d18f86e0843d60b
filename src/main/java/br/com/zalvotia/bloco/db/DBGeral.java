/*
 * Data access layer over the local SQLite database set up by bbdd, covering the logged-in user,
 * participants, sessions, session QR codes and photos. Each method gets a database handle from the
 * helper, runs one insert, update, delete or SELECT, and maps cursor columns by position into
 * model objects. The read methods close their cursor before closing the database. The positional
 * indices depend on the column order in bbdd's CREATE TABLE statements, so a schema change there
 * must be matched in every mapping here. Session reads can run per-session queries for photos and
 * QR codes while the outer cursor is still open on the same database.
 */
package br.com.zalvotia.bloco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.zalvotia.bloco.model.Foto;
import br.com.zalvotia.bloco.model.Participante;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.SessaoQrcode;
import br.com.zalvotia.bloco.model.Usuario;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends bbdd, so it inherits getWritableDatabase/getReadableDatabase and the schema the helper
 * creates; it keeps no fields of its own.
 */
public class DBGeral extends bbdd {

    public DBGeral(Context contexto) {
        super(contexto);
    }

    // INICIO USUARIO
    public boolean insertUsuario(Usuario u)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        boolean status = true;

        try{
            // Column names must match the usuario table. cod_usuario is its INTEGER PRIMARY KEY
            // and comes from the model, so a second row with the same code makes insert return -1
            // and the method return false.
            cv.put("cod_usuario", u.getCodUsuario());
            cv.put("cod_perfil", u.getCodPerfil());
            cv.put("cod_evento", u.getCodEvento());
            cv.put("cod_atividade", u.getCodAtividade());
            cv.put("nome", u.getNome());
            cv.put("email", u.getEmail());

            // SQLiteDatabase.insert returns the new row id or -1 on failure. A negative value, or
            // an exception from a getter or put, sets status to false instead of propagating.
            if(db.insert("usuario", null, cv) < 0 ){
                status = false;
            }
        }catch(Exception e){
            status = false;
        }

        db.close();

        return status;
    }

    /**
     * Treats the first usuario row as the logged-in user and returns null when the table is empty;
     * any further rows are ignored. Indices 0–5 follow bbdd's order: cod_usuario, cod_perfil,
     * cod_evento, cod_atividade, nome, email. The INTEGER codes other than cod_perfil are read
     * with getString, which returns them as text, e.g. 42 becomes "42".
     */
    public Usuario getUsuarioLogado(){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM usuario", null);

        Usuario u = null;

        if(cursor.moveToNext()) {
            u = new Usuario();
            u.setCodUsuario(cursor.getString(0));
            u.setCodPerfil(cursor.getInt(1));
            u.setCodEvento(cursor.getString(2));
            u.setCodAtividade(cursor.getString(3));
            u.setNome(cursor.getString(4));
            u.setEmail(cursor.getString(5));
        }

        cursor.close();

        db.close();

        return u;
    }

    /**
     * Applies whatever columns the caller put in cv to the row with the matching cod_usuario.
     * Returns the number of rows changed, which is 0 when no row matches or when update throws,
     * because the exception is only logged. String.valueOf turns a null code into the text "null".
     */
    public long updateUsuario(ContentValues cv, String codUsuario){
        SQLiteDatabase db = this.getWritableDatabase();

        long ok = 0;

        try {
            ok = db.update("usuario", cv, "cod_usuario=?", new String[]{String.valueOf(codUsuario)});
        }catch(Exception e){
            Log.e("erro updateUsuario", e.toString());
        }

        return ok;
    }

    /**
     * Empties all five tables, not just usuario, so after logout no participant, session, QR code
     * or photo rows remain. A null where clause deletes every row.
     */
    public void logoutUsuario(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("usuario", null, null);
        db.delete("participante", null, null);
        db.delete("sessao", null, null);
        db.delete("sessao_qrcode", null, null);
        db.delete("foto", null, null);
        db.close();
    }
    // FIM USUARIO

    // INICIO PARTICIPANTE
    public boolean insertParticipante(Participante p)
    {
        // No cod_participante is put, so SQLite assigns the AUTOINCREMENT key and the model's own
        // code field is not written.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        boolean status = true;

        try{
            cv.put("cod_evento", p.getCodEvento());
            cv.put("cod_usuario", p.getCodUsuario());
            cv.put("nome", p.getNome());
            cv.put("cpf", p.getCpf());
            cv.put("email", p.getEmail());
            cv.put("celular", p.getCelular());
            cv.put("pulseira", p.getPulseira());
            // Stored as given; getParticipantesSincronizar later selects only rows where this
            // equals 0.
            cv.put("sincronizado", p.getSincronizado());
            cv.put("created", p.getCreated());

            // A negative insert result or any exception yields false, as in insertUsuario.
            if(db.insert("participante", null, cv) < 0 ){
                status = false;
            }
        }catch(Exception e){
            status = false;
        }

        db.close();

        return status;
    }

    /**
     * Returns every participant row, or an empty list when the table is empty. Indices 0–9 follow
     * bbdd's participante columns, so index 1 is cod_usuario and 2 is cod_evento. That is the
     * reverse of the order insertParticipante puts them in, which does not matter there because
     * the insert names its columns.
     */
    public List<Participante> getParticipantes(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM participante", null);

        List<Participante> participantes = new ArrayList<Participante>();
        Participante p;

        while(cursor.moveToNext()) {
            p = new Participante();
            p.setCodParticipante(cursor.getString(0));
            p.setCodUsuario(cursor.getString(1));
            p.setCodEvento(cursor.getString(2));
            p.setNome(cursor.getString(3));
            p.setCpf(cursor.getString(4));
            p.setEmail(cursor.getString(5));
            p.setCelular(cursor.getString(6));
            p.setPulseira(cursor.getString(7));
            p.setSincronizado(cursor.getInt(8));
            p.setCreated(cursor.getString(9));
            participantes.add(p);
        }

        cursor.close();

        db.close();

        return participantes;
    }

    /**
     * Same mapping as getParticipantes, limited to rows whose sincronizado is 0. Rows holding 1 or
     * any other value are left out, and so are rows where it is NULL, since NULL = 0 is not true
     * in SQL.
     */
    public List<Participante> getParticipantesSincronizar(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM participante WHERE sincronizado = 0", null);

        List<Participante> participantes = new ArrayList<Participante>();
        Participante p;

        while(cursor.moveToNext()) {
            p = new Participante();
            p.setCodParticipante(cursor.getString(0));
            p.setCodUsuario(cursor.getString(1));
            p.setCodEvento(cursor.getString(2));
            p.setNome(cursor.getString(3));
            p.setCpf(cursor.getString(4));
            p.setEmail(cursor.getString(5));
            p.setCelular(cursor.getString(6));
            p.setPulseira(cursor.getString(7));
            p.setSincronizado(cursor.getInt(8));
            p.setCreated(cursor.getString(9));
            participantes.add(p);
        }

        cursor.close();

        db.close();

        return participantes;
    }

    /**
     * Updates the row whose cod_participante (the autoincrement key read back at index 0) matches.
     * Returns rows changed, or 0 on no match or on a logged exception, as in updateUsuario.
     */
    public long updateParticipante(ContentValues cv, String codParticipante){
        SQLiteDatabase db = this.getWritableDatabase();

        long ok = 0;

        try {
            ok = db.update("participante", cv, "cod_participante=?", new String[]{String.valueOf(codParticipante)});
        }catch(Exception e){
            Log.e("erro updateParticipante", e.toString());
        }

        return ok;
    }
    // FIM PARTICIPANTE

    // INICIO SESSAO
    public boolean insertSessao(Sessao s)
    {
        // No cod_sessao is written, so the key comes from AUTOINCREMENT and is not returned here;
        // a later read such as getSessaoAberta gives it back.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        boolean status = true;

        try{
            cv.put("cod_evento", s.getCodEvento());
            cv.put("cod_atividade", s.getCodAtividade());
            cv.put("cod_usuario", s.getCodUsuario());
            cv.put("hash", s.getHash());
            // cod_status decides which reads see the session: 0 for getSessaoAberta, 1 for
            // getSessoesSincronizar.
            cv.put("cod_status", s.getCodStatus());
            cv.put("created", s.getCreated());

            if(db.insert("sessao", null, cv) < 0 ){
                status = false;
            }
        }catch(Exception e){
            status = false;
        }

        db.close();

        return status;
    }

    /**
     * Changes the session with the given cod_sessao and returns rows updated, or 0 when none match
     * or update throws. Moving cod_status from 0 to 1 this way moves a session out of
     * getSessaoAberta's query and into getSessoesSincronizar's.
     */
    public long updateSessao(ContentValues cv, String codSessao){
        SQLiteDatabase db = this.getWritableDatabase();

        long ok = 0;

        try {
            ok = db.update("sessao", cv, "cod_sessao=?", new String[]{String.valueOf(codSessao)});
        }catch(Exception e){
            Log.e("erro updateSessao", e.toString());
        }

        return ok;
    }

    /**
     * Reads sessions with cod_status 0. The loop overwrites s on each row, so with several open
     * sessions the one returned is the last the cursor yields, and null means none is open. Photos
     * and QR codes are not loaded.
     */
    public Sessao getSessaoAberta(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sessao WHERE cod_status = 0", null);

        Sessao s = null;

        while(cursor.moveToNext()) {
            s = new Sessao();
            s.setCodSessao(cursor.getString(0));
            s.setCodEvento(cursor.getString(1));
            s.setCodAtividade(cursor.getString(2));
            s.setCodUsuario(cursor.getString(3));
            s.setHash(cursor.getString(4));
            s.setCodStatus(cursor.getInt(5));
            s.setCreated(cursor.getString(6));
        }

        cursor.close();

        db.close();

        return s;
    }

    /**
     * Every session row with its seven columns, without photos or QR codes; an empty list when
     * there are none.
     */
    public List<Sessao> getSessoes(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sessao", null);

        List<Sessao> Sessaos = new ArrayList<Sessao>();
        Sessao s;

        while(cursor.moveToNext()) {
            s = new Sessao();
            s.setCodSessao(cursor.getString(0));
            s.setCodEvento(cursor.getString(1));
            s.setCodAtividade(cursor.getString(2));
            s.setCodUsuario(cursor.getString(3));
            s.setHash(cursor.getString(4));
            s.setCodStatus(cursor.getInt(5));
            s.setCreated(cursor.getString(6));
            Sessaos.add(s);
        }

        cursor.close();

        db.close();

        return Sessaos;
    }

    /**
     * Returns all sessions, each with all its photos whatever the photo's cod_status; QR codes are
     * not loaded. One extra query runs per session, so three sessions mean four SELECTs on the
     * same open database.
     */
    public List<Sessao> getSessoesFotos(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sessao", null);

        List<Sessao> sessoes = new ArrayList<Sessao>();
        Sessao s;

        while(cursor.moveToNext()) {

            s = new Sessao();
            s.setCodSessao(cursor.getString(0));
            s.setCodEvento(cursor.getString(1));
            s.setCodAtividade(cursor.getString(2));
            s.setCodUsuario(cursor.getString(3));
            s.setHash(cursor.getString(4));
            s.setCodStatus(cursor.getInt(5));
            s.setCreated(cursor.getString(6));

            // fotos
            Cursor cursorFoto = db.rawQuery("SELECT * FROM foto WHERE cod_sessao = ?", new String[]{String.valueOf(s.getCodSessao())});

            List<Foto> Fotos = new ArrayList<Foto>();
            Foto f;

            while(cursorFoto.moveToNext()) {
                f = new Foto();
                f.setCodFoto(cursorFoto.getString(0));
                f.setCodEvento(cursorFoto.getString(1));
                f.setCodAtividade(cursorFoto.getString(2));
                f.setCodSessao(cursorFoto.getString(3));
                f.setType(cursorFoto.getInt(4));
                f.setDirectory(cursorFoto.getString(5));
                f.setFilename(cursorFoto.getString(6));
                f.setSize(cursorFoto.getString(7));
                f.setDatetime(cursorFoto.getString(8));
                f.setHash(cursorFoto.getString(9));
                f.setCodStatus(cursorFoto.getInt(10));
                f.setCreated(cursorFoto.getString(11));
                Fotos.add(f);
            }
            // Each photo cursor is closed before the outer cursor moves on, so at most one inner
            // cursor is open next to it.
            cursorFoto.close();
            s.setFotos(Fotos);

            sessoes.add(s);
        }

        cursor.close();

        db.close();

        return sessoes;
    }

    /**
     * Selects sessions with cod_status 1 and attaches all their QR codes, plus only the photos
     * whose own cod_status is also 1. Photos with status 0, which getFotosDownload lists, are left
     * off. A session with no matching photos still appears, with an empty photo list.
     */
    public List<Sessao> getSessoesSincronizar(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sessao WHERE cod_status = 1", null);

        List<Sessao> Sessaos = new ArrayList<Sessao>();
        Sessao s;

        while(cursor.moveToNext()) {
            s = new Sessao();
            s.setCodSessao(cursor.getString(0));
            s.setCodEvento(cursor.getString(1));
            s.setCodAtividade(cursor.getString(2));
            s.setCodUsuario(cursor.getString(3));
            s.setHash(cursor.getString(4));
            s.setCodStatus(cursor.getInt(5));
            s.setCreated(cursor.getString(6));

            // qrcodes
            Cursor cursorQr = db.rawQuery("SELECT * FROM sessao_qrcode WHERE cod_sessao = ?", new String[]{String.valueOf(s.getCodSessao())});

            List<SessaoQrcode> qrcodes = new ArrayList<SessaoQrcode>();
            SessaoQrcode qr;

            while(cursorQr.moveToNext()) {
                qr = new SessaoQrcode();
                // sessao_qrcode columns are id, cod_sessao and qrcode, which match indices 0–2.
                qr.setId(cursorQr.getInt(0));
                qr.setCodSessao(cursorQr.getString(1));
                qr.setQrcode(cursorQr.getString(2));
                qrcodes.add(qr);
            }
            cursorQr.close();
            s.setQrcodes(qrcodes);

            // fotos
            Cursor cursorFoto = db.rawQuery("SELECT * FROM foto WHERE cod_status = 1 AND cod_sessao = ?", new String[]{String.valueOf(s.getCodSessao())});

            List<Foto> Fotos = new ArrayList<Foto>();
            Foto f;

            while(cursorFoto.moveToNext()) {
                f = new Foto();
                f.setCodFoto(cursorFoto.getString(0));
                f.setCodEvento(cursorFoto.getString(1));
                f.setCodAtividade(cursorFoto.getString(2));
                f.setCodSessao(cursorFoto.getString(3));
                f.setType(cursorFoto.getInt(4));
                f.setDirectory(cursorFoto.getString(5));
                f.setFilename(cursorFoto.getString(6));
                f.setSize(cursorFoto.getString(7));
                f.setDatetime(cursorFoto.getString(8));
                f.setHash(cursorFoto.getString(9));
                f.setCodStatus(cursorFoto.getInt(10));
                f.setCreated(cursorFoto.getString(11));
                Fotos.add(f);
            }
            cursorFoto.close();
            s.setFotos(Fotos);

            Sessaos.add(s);
        }

        cursor.close();

        db.close();

        return Sessaos;
    }

    /**
     * Removes the session row, then the photo and QR code rows linked to it by cod_sessao. The
     * three deletes are separate statements matched only by the code, so child rows go even when
     * no sessao row matched.
     */
    public void deleteSessao(String codSessao){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("sessao", "cod_sessao=?", new String[]{String.valueOf(codSessao)});
        db.delete("foto", "cod_sessao=?", new String[]{String.valueOf(codSessao)});
        db.delete("sessao_qrcode", "cod_sessao=?", new String[]{String.valueOf(codSessao)});
        db.close();
    }

    // INICIO FOTO
    public boolean insertFoto(Foto f) {
        SQLiteDatabase db = this.getWritableDatabase();

        String filename = f.getFilename();

        // A photo counts as already stored when a row with the same filename and directory exists;
        // then nothing is inserted, false is returned and the filename is logged. String.valueOf
        // turns a null filename or directory into the text "null" for this comparison.
        Cursor c = db.rawQuery("SELECT * FROM foto WHERE filename = ? AND directory = ?", new String[]{String.valueOf(filename), String.valueOf(f.getDirectory())});

        boolean status = true;

        // moveToNext is false only on an empty result, and that is the only path that inserts.
        if (!c.moveToNext()) {

            ContentValues cv = new ContentValues();

            try {
                cv.put("cod_evento", f.getCodEvento());
                cv.put("cod_atividade", f.getCodAtividade());
                cv.put("cod_sessao", f.getCodSessao());
                cv.put("type", f.getType());
                cv.put("directory", f.getDirectory());
                cv.put("filename", f.getFilename());
                cv.put("size", f.getSize());
                cv.put("datetime", f.getDatetime());
                cv.put("hash", f.getHash());
                cv.put("cod_status", f.getCodStatus());
                cv.put("created", f.getCreated());

                if (db.insert("foto", null, cv) < 0) {
                    status = false;
                }
            } catch (Exception e) {
                status = false;
            }
        }else {
            status = false;
            Log.e("bd foto existe", filename);
        }
        // The lookup cursor is closed on both paths before the database is closed.
        c.close();

        db.close();

        return status;
    }

    /**
     * Updates the photo with the given cod_foto and returns rows changed, or 0 when none match or
     * the update throws and is logged. Setting cod_status here moves a photo between
     * getFotosDownload's status-0 set and the status-1 set that getSessoesSincronizar attaches.
     */
    public long updateFoto(ContentValues cv, String codFoto){
        SQLiteDatabase db = this.getWritableDatabase();

        long ok = 0;

        try {
            ok = db.update("foto", cv, "cod_foto=?", new String[]{String.valueOf(codFoto)});
        }catch(Exception e){
            Log.e("erro updateFoto", e.toString());
        }

        return ok;
    }

    /**
     * Lists one session's photos whose cod_status is 0. Indices 0–11 follow the foto columns from
     * cod_foto to created; type and cod_status are read as int and the rest as strings.
     */
    public List<Foto> getFotosDownload(String codSessao){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM foto WHERE cod_status = 0 AND cod_sessao = ?", new String[]{String.valueOf(codSessao)});

        List<Foto> Fotos = new ArrayList<Foto>();
        Foto f;

        while(cursor.moveToNext()) {
            f = new Foto();
            f.setCodFoto(cursor.getString(0));
            f.setCodEvento(cursor.getString(1));
            f.setCodAtividade(cursor.getString(2));
            f.setCodSessao(cursor.getString(3));
            f.setType(cursor.getInt(4));
            f.setDirectory(cursor.getString(5));
            f.setFilename(cursor.getString(6));
            f.setSize(cursor.getString(7));
            f.setDatetime(cursor.getString(8));
            f.setHash(cursor.getString(9));
            f.setCodStatus(cursor.getInt(10));
            f.setCreated(cursor.getString(11));
            Fotos.add(f);
        }

        cursor.close();

        db.close();

        return Fotos;
    }

    /**
     * All photos of one session, whatever their status; an empty list for an unknown code.
     */
    public List<Foto> getFotosSessao(String codSessao){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM foto WHERE cod_sessao = ?", new String[]{String.valueOf(codSessao)});

        List<Foto> Fotos = new ArrayList<Foto>();
        Foto f;

        while(cursor.moveToNext()) {
            f = new Foto();
            f.setCodFoto(cursor.getString(0));
            f.setCodEvento(cursor.getString(1));
            f.setCodAtividade(cursor.getString(2));
            f.setCodSessao(cursor.getString(3));
            f.setType(cursor.getInt(4));
            f.setDirectory(cursor.getString(5));
            f.setFilename(cursor.getString(6));
            f.setSize(cursor.getString(7));
            f.setDatetime(cursor.getString(8));
            f.setHash(cursor.getString(9));
            f.setCodStatus(cursor.getInt(10));
            f.setCreated(cursor.getString(11));
            Fotos.add(f);
        }

        cursor.close();

        db.close();

        return Fotos;
    }

    /**
     * Every photo row in the table, across all sessions, with the same twelve-column mapping.
     */
    public List<Foto> getFotos(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM foto", null);

        List<Foto> Fotos = new ArrayList<Foto>();
        Foto f;

        while(cursor.moveToNext()) {
            f = new Foto();
            f.setCodFoto(cursor.getString(0));
            f.setCodEvento(cursor.getString(1));
            f.setCodAtividade(cursor.getString(2));
            f.setCodSessao(cursor.getString(3));
            f.setType(cursor.getInt(4));
            f.setDirectory(cursor.getString(5));
            f.setFilename(cursor.getString(6));
            f.setSize(cursor.getString(7));
            f.setDatetime(cursor.getString(8));
            f.setHash(cursor.getString(9));
            f.setCodStatus(cursor.getInt(10));
            f.setCreated(cursor.getString(11));
            Fotos.add(f);
        }

        cursor.close();

        db.close();

        return Fotos;
    }
    // FIM FOTO

    // INICIO SESSAO QRCODE
    public boolean insertSessaoQrcode(SessaoQrcode sq)
    {
        // id is left out, so SQLite assigns it. Unlike insertFoto, this does not first look for an
        // existing cod_sessao/qrcode pair.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        boolean status = true;

        try{
            cv.put("cod_sessao", sq.getCodSessao());
            cv.put("qrcode", sq.getQrcode());

            if(db.insert("sessao_qrcode", null, cv) < 0 ){
                status = false;
            }
        }catch(Exception e){
            status = false;
        }

        db.close();

        return status;
    }

    /**
     * All QR codes of one session as id, cod_sessao and qrcode; an empty list when there are none.
     */
    public List<SessaoQrcode> getSessaoQrcodes(String codSessao) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sessao_qrcode WHERE cod_sessao = ?", new String[]{String.valueOf(codSessao)});

        List<SessaoQrcode> sessaoQrcodes = new ArrayList<SessaoQrcode>();
        SessaoQrcode sq;

        while (cursor.moveToNext()) {
            sq = new SessaoQrcode();
            sq.setId(cursor.getInt(0));
            sq.setCodSessao(cursor.getString(1));
            sq.setQrcode(cursor.getString(2));
            sessaoQrcodes.add(sq);
        }

        cursor.close();

        db.close();

        return sessaoQrcodes;
    }

    /**
     * Looks up one exact code within a session and returns the first match, or null, so a caller
     * can tell whether that code is already stored for the session.
     */
    public SessaoQrcode getSessaoQrcode(String codSessao, String qrcode){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sessao_qrcode WHERE cod_sessao = ? AND qrcode = ?", new String[]{String.valueOf(codSessao), String.valueOf(qrcode)});

        SessaoQrcode sq = null;

        if (cursor.moveToNext()) {
            sq = new SessaoQrcode();
            sq.setId(cursor.getInt(0));
            sq.setCodSessao(cursor.getString(1));
            sq.setQrcode(cursor.getString(2));
        }

        cursor.close();

        db.close();

        return sq;
    }
    // FIM SESSAO QRCODE

}
