/*
 * Binds a list of Foto records to lista_foto rows, using only files already present in a bloco
 * folder on external storage. Each row shows filename, size and datetime text, then an image
 * chosen by type. Type 1 is decoded from disk through Picasso, and any other type gets a video
 * frame. Rows are recycled through a ViewHolder kept in the view's tag, and every method reads the
 * list given to the constructor as it is at call time.
 */
package br.com.zalvotia.bloco.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.model.Foto;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class MidiaAdapter extends BaseAdapter {

    /**
     * Holds the four child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView txtFilename, txtSize, txtDatetime;
        private ImageView imgFoto;
    }

    private ViewHolder holder;
    private Context context;
    private LayoutInflater mInflater;
    private List<Foto> fotos;

    public MidiaAdapter(Context context, List<Foto> itens) {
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
        // The position doubles as the row id.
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

        File storage = Environment.getExternalStorageDirectory();
        // The path is the folder plus the raw filename; if a type-1 file is missing, Picasso falls
        // back to the launcher icon set as its error image.
        File photo = new File(storage, "bloco/"+item.getFilename());

        if(item.getType()==1) {
            // Scaled and center-cropped to 300x300, with the launcher icon as placeholder while
            // the decode runs.
            Picasso.get().load(photo)
                    .resize(300,300)
                    .centerCrop()
                    .placeholder(R.mipmap.launcher)
                    .error(R.mipmap.launcher)
                    .into(holder.imgFoto);


        }else{

            // The frame is extracted on the calling thread; a null result clears the image, so a
            // recycled row does not keep its old picture.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(photo.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            holder.imgFoto.setImageBitmap(thumb);

        }


        return view;
    }
}
