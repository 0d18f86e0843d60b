/*
 * SQLite open helper that names the database, fixes its schema version and holds the CREATE TABLE
 * text for the five tables that DBGeral reads and writes. The framework calls onCreate when the
 * database file is first made, and onUpgrade when the stored version is lower than the one given
 * here. The upgrade drops every table and rebuilds it, discarding all stored rows.
 */
package br.com.zalvotia.bloco.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class bbdd extends SQLiteOpenHelper {

    /**
     * Database file name passed to SQLiteOpenHelper.
     */
    private static String name = "bloco_id";
    /**
     * A null factory makes queries use the default cursor.
     */
    private static SQLiteDatabase.CursorFactory cursorFactory = null;
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes all data.
     */
    private static int version = 13;

    // usuario
    private String SQLCreateUsuario =
        "CREATE TABLE usuario ( cod_usuario INTEGER PRIMARY KEY, " +
                               "cod_perfil INTEGER, " +
                               "cod_evento INTEGER, " +
                               "cod_atividade INTEGER, " +
                               "nome TEXT, " +
                               "email TEXT)";

    // participante
    private String SQLCreateParticipante =
            "CREATE TABLE participante ( cod_participante INTEGER PRIMARY KEY AUTOINCREMENT, "+
                                        "cod_usuario INTEGER, "+
                                        "cod_evento INTEGER, "+
                                        "nome TEXT, "+
                                        "cpf TEXT, "+
                                        "email TEXT, "+
                                        "celular TEXT, "+
                                        "pulseira TEXT, "+
                                        "sincronizado INTEGER, "+
                                        "created TEXT)";

    // sessao
    private String SQLCreateSessao =
        "CREATE TABLE sessao ( cod_sessao INTEGER PRIMARY KEY AUTOINCREMENT, " +
                              "cod_evento INTEGER, " +
                              "cod_atividade INTEGER, " +
                              "cod_usuario INTEGER, " +
                              "hash TEXT, " +
                              "cod_status INTEGER, "+
                              "created TEXT)";

    // sessao_qrcode
    private String SQLCreateSessaoQrcode =
                "CREATE TABLE sessao_qrcode ( id INTEGER PRIMARY KEY, "+
                                             "cod_sessao INTEGER, "+
                                             "qrcode TEXT)";

    // fotos
    private String SQLCreateFoto =
            "CREATE TABLE foto ( cod_foto INTEGER PRIMARY KEY AUTOINCREMENT, "+
                                "cod_evento INTEGER, "+
                                "cod_atividade INTEGER, "+
                                "cod_sessao INTEGER, "+
                                "type INTEGER, "+
                                "directory TEXT, "+
                                "filename TEXT, "+
                                "size TEXT, "+
                                "datetime TEXT, "+
                                "hash TEXT, "+
                                "cod_status INTEGER, "+
                                "created TEXT)";

    public bbdd(Context context) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables declare no foreign keys; foto and sessao_qrcode are tied to sessao only by
        // matching cod_sessao values. Column order in these statements fixes the cursor indices
        // used in DBGeral.
        db.execSQL(SQLCreateUsuario);
        db.execSQL(SQLCreateParticipante);
        db.execSQL(SQLCreateSessao);
        db.execSQL(SQLCreateSessaoQrcode);
        db.execSQL(SQLCreateFoto);
        Log.e("created","db criado");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the rebuild run whatever tables the older version had; no data is carried
        // over before onCreate recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS usuario");
        db.execSQL("DROP TABLE IF EXISTS participante");
        db.execSQL("DROP TABLE IF EXISTS sessao");
        db.execSQL("DROP TABLE IF EXISTS sessao_qrcode");
        db.execSQL("DROP TABLE IF EXISTS foto");
        onCreate(db);
    }
}
