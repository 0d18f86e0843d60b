package br.com.zalvotia.bloco.model;

/**
 * A wristband code tied to a session, one row of the sessao_qrcode table.
 */
public class SessaoQrcode {

    private int id;
    private String codSessao;
    private String qrcode;

    public void setId(int id) {
        this.id = id;
    }

    public String getCodSessao() {
        return codSessao;
    }

    public void setCodSessao(String codSessao) {
        this.codSessao = codSessao;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
