/*
 * Holds one participant's row: who registered them, for which event, their name, CPF, e-mail,
 * phone and wristband code, and whether it has been synced. Fields have plain getters and setters
 * with no checks.
 */
package br.com.zalvotia.bloco.model;

/**
 * A registered participant, one row of the participante table. sincronizado 0 is pending, 1 synced.
 */
public class Participante {

    private String codParticipante;
    private String codUsuario;
    /**
     * Event code; CadastrarActivityTest expects "7" for its logged-in user.
     */
    private String codEvento;
    private String nome;
    /**
     * Stored with the mask, e.g. 123.456.789-01 for the typed digits 12345678901 in
     * CadastrarActivityTest.
     */
    private String cpf;
    private String email;
    /**
     * Also masked, e.g. (11) 98765-4321 for 11987654321.
     */
    private String celular;
    /**
     * The code read from the wristband by the scanner.
     */
    private String pulseira;
    /**
     * 0 until set, so a new row counts as pending.
     */
    private int sincronizado;
    private String created;

    public String getCodParticipante() {
        return codParticipante;
    }

    public void setCodParticipante(String codParticipante) {
        this.codParticipante = codParticipante;
    }

    public String getCodUsuario() {
        return codUsuario;
    }

    public void setCodUsuario(String codUsuario) {
        this.codUsuario = codUsuario;
    }

    public String getCodEvento() {
        return codEvento;
    }

    public void setCodEvento(String codEvento) {
        this.codEvento = codEvento;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getPulseira() {
        return pulseira;
    }

    public void setPulseira(String pulseira) {
        this.pulseira = pulseira;
    }

    public int getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(int sincronizado) {
        this.sincronizado = sincronizado;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
