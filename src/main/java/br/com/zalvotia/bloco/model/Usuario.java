/*
 * Holds the logged-in user's row: code, profile, the event and activity they work on, name and
 * e-mail, with plain getters and setters.
 */
package br.com.zalvotia.bloco.model;

/**
 * The logged-in user, one row of the usuario table. codPerfil 2 is the photographer.
 */
public class Usuario {

    private String codUsuario;
    /**
     * Chooses the role; the tests log in with 1 for the registration screen and 2 for the
     * photographer screens.
     */
    private int codPerfil;
    private String codEvento;
    private String codAtividade;
    private String nome;
    private String email;

    public String getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(String codUsuario) {
        this.codUsuario = codUsuario;
    }

    public int getCodPerfil() {
        return codPerfil;
    }

    public void setCodPerfil(int codPerfil) {
        this.codPerfil = codPerfil;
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

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
