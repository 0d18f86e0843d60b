/*
 * Holds one session's row plus, in fotos and qrcodes, its media and wristband codes. Fields have
 * plain getters and setters with no checks.
 */
package br.com.zalvotia.bloco.model;

import java.util.List;

/**
 * A photo session, one row of the sessao table. codStatus 0 is open, 1 closed, 2 uploaded.
 */
public class Sessao {

    private String codSessao;
    private String codEvento;
    private String codAtividade;
    private String codUsuario;
    private String hash;
    /**
     * 0 until set, so a new object reads as open.
     */
    private int codStatus;
    private String created;
    /**
     * Null until setFotos is called; the setter keeps the list it is given, not a copy.
     */
    private List<Foto> fotos;
    /**
     * Null until setQrcodes is called, and kept by reference like fotos.
     */
    private List<SessaoQrcode> qrcodes;

    public String getCodSessao() {
        return codSessao;
    }

    public void setCodSessao(String codSessao) {
        this.codSessao = codSessao;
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

    public String getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(String codUsuario) {
        this.codUsuario = codUsuario;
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

    public List<Foto> getFotos() {
        return fotos;
    }

    public void setFotos(List<Foto> fotos) {
        this.fotos = fotos;
    }

    public List<SessaoQrcode> getQrcodes() {
        return qrcodes;
    }

    public void setQrcodes(List<SessaoQrcode> qrcodes) {
        this.qrcodes = qrcodes;
    }
}
