/*
 * Shows the photos and videos of one session in a grid and opens a detail screen for the item
 * tapped. onCreate reads the session code from the intent and loads that session's items once from
 * DBGeral. The same list backs the adapter, so a grid position indexes it directly. The list is
 * not reloaded while the screen is open.
 */
package br.com.zalvotia.bloco.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.adapter.FotoSessaoAdapter;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Foto;

import java.util.List;

public class DetalheSessaoActivity extends AppCompatActivity {

    Toolbar mToolbar;
    String cod_sessao;
    FotoSessaoAdapter adapter;

    GridView gridFotos;

    List<Foto> fotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detalhe_sessao);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // The "cod_sessao" extra is required; every item shown comes from the query on this code.
        cod_sessao = getIntent().getExtras().getString("cod_sessao");

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Detalhe da Sessão");

        gridFotos = (GridView) findViewById(R.id.gridFotos);

        // The database helper is opened only for this one query and closed right after, since the
        // adapter works from the returned list.
        DBGeral geral = new DBGeral(this);

        fotos = geral.getFotosSessao(cod_sessao);

        geral.close();

        adapter = new FotoSessaoAdapter(this, fotos);

        gridFotos.setAdapter(adapter);
        gridFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes fotos directly because the adapter was built from this same
                // list and the list never changes here.
                Foto foto = fotos.get(i);

                // Type 1 opens the photo screen with both filename and directory. Any other type
                // is treated as a video and gets only the filename, which DetalheVideoActivity
                // looks up under the "bloco" folder.
                if(foto.getType() == 1){

                    Intent intent = new Intent(DetalheSessaoActivity.this, DetalheFotoActivity.class);
                    intent.putExtra("filename", foto.getFilename());
                    intent.putExtra("directory", foto.getDirectory());
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(DetalheSessaoActivity.this, DetalheVideoActivity.class);
                    intent.putExtra("filename", foto.getFilename());
                    startActivity(intent);

                }

            }
        });

    }

    /**
     * Every menu item, including the home arrow enabled in onCreate, simply closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        finish();

        return true;

    }

}
