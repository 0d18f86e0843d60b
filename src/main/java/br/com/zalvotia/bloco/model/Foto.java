/*
 * Holds one media item's row: the event, activity and session it belongs to, where its file is,
 * its size, time, hash and status. Every field has a plain getter and setter with no checks, so
 * nulls and any number are kept as given, and unset ints read as 0.
 */
package br.com.zalvotia.bloco.model;

/**
 * A photo (type 1) or video (type 2) of a session, one row of the foto table. codStatus 0 is on the card, 1 in bloco/, 2 uploaded.
 */
public class Foto {

    private String codFoto;
    private String codEvento;
    private String codAtividade;
    private String codSessao;
    private int type;
    private String directory;
    /**
     * For gallery picks, AdicionarMidiaActivityTest expects names like midia_<digits>.jpg or .mp4,
     * kept in bloco/.
     */
    private String filename;
    /**
     * Byte count as text; for a picked file of length n the tests expect String.valueOf(n).
     */
    private String size;
    private String datetime;
    private String hash;
    /**
     * Starts at 0, the on-card state, until set.
     */
    private int codStatus;
    private String created;

    public String getCodFoto() {
        return codFoto;
    }

    public void setCodFoto(String codFoto) {
        this.codFoto = codFoto;
    }

    public String getCodEvento() {
        return codEvento;
    }

    public void setCodEvento(String codEvento) {
        this.codEvento = codEvento;
    }

    public String getCodAtividade() {
        return codAtividade;
    }

    public void setCodAtividade(String codAtividade) {
        this.codAtividade = codAtividade;
    }

    public String getCodSessao() {
        return codSessao;
    }

    public void setCodSessao(String codSessao) {
        this.codSessao = codSessao;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getCodStatus() {
        return codStatus;
    }

    public void setCodStatus(int codStatus) {
        this.codStatus = codStatus;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
