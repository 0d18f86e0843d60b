/*
 * Renders each Sessao as a row with its creation date, its photo count and a progress bar of how
 * many of those photos have status 2. getView reuses the ViewHolder stored in a recycled row's
 * tag, and at each call reads the session list given to the constructor.
 */
package br.com.zalvotia.bloco.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import java.util.List;

public class SessaoAdapter extends BaseAdapter {

    /**
     * Child views of one lista_sessao row, looked up once when the row is inflated.
     */
    static class ViewHolder {
        private TextView txtCreated;
        private TextView txtFotos;
        private ProgressBar progressBar;
        private TextView txtQtdSinc;
    }

    private ViewHolder holder;
    private Context context;
    private LayoutInflater mInflater;
    private List<Sessao> sessoes;

    public SessaoAdapter(Context context, List<Sessao> itens) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        sessoes = itens;
    }

    @Override
    public int getCount() {
        return sessoes.size();
    }

    @Override
    public Object getItem(int position) {
        return sessoes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.lista_sessao, null);
            holder = new ViewHolder();

            holder.txtCreated = (TextView) view.findViewById(R.id.txtCreated);
            holder.txtFotos = (TextView) view.findViewById(R.id.txtFotos);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.txtQtdSinc = (TextView) view.findViewById(R.id.txtQtdSinc);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Sessao item = sessoes.get(position);

        // created is parsed by StrToDate and formatted back by DateToString for display.
        holder.txtCreated.setText(ZalvotiaUtil.DateToString(ZalvotiaUtil.StrToDate(item.getCreated())));
        // The count becomes text; for example, 12 photos gives "12 fotos".
        holder.txtFotos.setText(String.valueOf(item.getFotos().size())+" fotos");

        // Max is the photo count, so progress equals the number synced; with zero photos both are
        // 0.
        holder.progressBar.setMax(item.getFotos().size());
        // count the photos already synchronized
        int sync = 0;
        // Walks every photo, and only status 2 counts, so the status 1 written after a download
        // does not yet add to progress.
        for (int i=0; i<item.getFotos().size(); i++){

            if(item.getFotos().get(i).getCodStatus()==2) {
                sync++;
            }
        }
        holder.progressBar.setProgress(sync);
        // Shows synced over total; for example, 3 of 12 synced shows 3/12.
        holder.txtQtdSinc.setText(String.valueOf(sync)+"/"+String.valueOf(item.getFotos().size()));

        return view;
    }
}
