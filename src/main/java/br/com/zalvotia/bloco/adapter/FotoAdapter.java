/*
 * Feeds a list of Foto records into rows of the lista_foto layout, showing filename, size and
 * datetime text plus a thumbnail fetched over HTTP. The list given to the constructor is kept by
 * reference, so getCount, getItem and getView read whatever it holds at call time. getView
 * inflates and looks up child views only when no recycled row is passed in; otherwise it takes the
 * ViewHolder stored in that row's tag.
 */
package br.com.zalvotia.bloco.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.model.Foto;

import com.squareup.picasso.Picasso;

import java.util.List;

public class FotoAdapter extends BaseAdapter {

    /**
     * Caches a row's child views so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        private TextView txtFilename, txtSize, txtDatetime;
        private ImageView imgFoto;
    }

    private ViewHolder holder;
    private Context context;
    private LayoutInflater mInflater;
    private List<Foto> fotos;

    public FotoAdapter(Context context, List<Foto> itens) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        fotos = itens;
    }

    @Override
    public int getCount() {
        return fotos.size();
    }

    @Override
    public Object getItem(int position) {
        return fotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.lista_foto, null);
            holder = new ViewHolder();

            holder.imgFoto = (ImageView) view.findViewById(R.id.imgFoto);
            holder.txtFilename = (TextView) view.findViewById(R.id.txtFilename);
            holder.txtSize = (TextView) view.findViewById(R.id.txtSize);
            holder.txtDatetime = (TextView) view.findViewById(R.id.txtDatetime);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Foto item = fotos.get(position);
        holder.txtFilename.setText(item.getFilename());
        holder.txtSize.setText(item.getSize());
        holder.txtDatetime.setText(item.getDatetime());

        // The query string is the item's directory, a slash and its filename; for example,
        // directory /DCIM and file A.JPG give ?/DCIM/A.JPG.
        String url_thumbnail = "http://flashair/thumbnail.cgi?"+item.getDirectory()+"/"+item.getFilename();
        Log.e("url_thumb",url_thumbnail);
        // The launcher icon shows while loading and on failure, and the request targets this row's
        // ImageView, so a recycled row gets the new image.
        Picasso.get().load(url_thumbnail)
                .placeholder(R.mipmap.launcher)
                .error(R.mipmap.launcher)
                .into(holder.imgFoto);


        return view;
    }
}
