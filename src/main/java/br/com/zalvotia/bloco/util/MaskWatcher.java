package br.com.zalvotia.bloco.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Lays the digits typed into a mask where '#' stands for a digit, e.g. "###.###.###-##" turns
 * 12345678901 into 123.456.789-01. A literal is written only when a digit follows it, so erasing
 * stays possible, and digits beyond the mask are dropped.
 */
public class MaskWatcher implements TextWatcher {

    private final String mask;
    private boolean editando = false;

    public MaskWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editando) {
            return;
        }
        String digitos = s.toString().replaceAll("[^0-9]", "");
        StringBuilder texto = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digitos.length(); i++) {
            char c = mask.charAt(i);
            texto.append(c == '#' ? digitos.charAt(d++) : c);
        }
        if (!texto.toString().equals(s.toString())) {
            editando = true;
            s.replace(0, s.length(), texto);
            editando = false;
        }
    }
}
