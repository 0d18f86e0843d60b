/*
 * Lists the photo sessions stored in the local database and opens the detail screen for the one
 * tapped, passing its cod_sessao.
 */
package br.com.zalvotia.bloco.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.adapter.SessaoAdapter;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Sessao;

import java.util.List;

public class SessoesActivity extends AppCompatActivity {

    Toolbar mToolbar;
    ListView listaSessoes;
    List<Sessao> sessoes;
    SessaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessoes);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Sessões de Fotos");


        listaSessoes = (ListView) findViewById(R.id.listaSessoes);

        DBGeral banco = new DBGeral(this);
        // Sessions are loaded once in onCreate, so the list is not reloaded when the user returns
        // from the detail screen.
        sessoes = banco.getSessoesFotos();
        banco.close();

        adapter = new SessaoAdapter(this, sessoes);
        listaSessoes.setAdapter(adapter);

        listaSessoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the same list given to the adapter, so each tapped row maps
                // to its own session.
                Sessao sessao = sessoes.get(i);
                Intent tela = new Intent(SessoesActivity.this, DetalheSessaoActivity.class);
                tela.putExtra("cod_sessao", sessao.getCodSessao());
                startActivity(tela);
            }
        });
    }

    /**
     * Every menu item closes the screen, including the toolbar's up arrow enabled above.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
