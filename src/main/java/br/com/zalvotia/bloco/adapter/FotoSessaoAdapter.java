/*
 * Shows each Foto of a session as a square tile, looked up by filename under a bloco folder on
 * external storage. Type 1 gets a still image; any other type gets a video frame with a play
 * overlay. For a type-1 item whose local file is missing, getView starts an AsyncTask that
 * downloads the full file through FlashAirRequest, while Picasso fills the tile with the remote
 * thumbnail. When the download finishes, the bytes are written to that folder and the photo's row
 * in DBGeral is set to status 1. A later getView for the same item finds the file and loads it
 * from disk.
 */
package br.com.zalvotia.bloco.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.conection.FlashAirRequest;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Foto;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FotoSessaoAdapter extends BaseAdapter {

    static class ViewHolder {
        private ImageView imgFoto, imgPlay;
    }

    private ViewHolder holder;
    private Context context;
    private LayoutInflater mInflater;
    private List<Foto> fotos;

    public FotoSessaoAdapter(Context context, List<Foto> itens) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        fotos = itens;
    }

    /**
     * Compares canonical paths, which resolve '..' and links, and appends a separator so a sibling
     * such as bloco2 does not count as inside bloco; for example, filename ../x.jpg resolves
     * outside the folder and returns false.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.lista_foto_sessao, null);
            holder = new ViewHolder();

            holder.imgFoto = (ImageView) view.findViewById(R.id.imgFoto);
            holder.imgPlay = (ImageView) view.findViewById(R.id.imgPlay);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Declared final so the anonymous AsyncTask can still read it after getView has returned.
        final Foto item = fotos.get(position);

        File storage = Environment.getExternalStorageDirectory();
        File photo = new File(storage, "bloco/"+item.getFilename());

        if(item.getType()==1) {
            holder.imgPlay.setVisibility(View.GONE);

                // The check runs on every bind, so a download starts whenever the file is still
                // absent at that moment.
                if(!photo.exists()) {

                    final String url = "http://flashair" + item.getDirectory() + "/" + item.getFilename();
                    Log.e("url_download",url);

                    AsyncTask<String, Void, byte[]> mTask = new AsyncTask<String, Void, byte[]>() {

                        @Override
                        protected byte[] doInBackground(String... strings) {
                            // Runs off the main thread; the returned array is handed to
                            // onPostExecute on the main thread.
                            FlashAirRequest flash = new FlashAirRequest();

                            return flash.getBytes(strings[0]);
                        }

                        @Override
                        protected void onPostExecute(byte[] bytes) {
                            try{

                                // The path is rebuilt from the item and checked against the folder
                                // before anything is written.
                                File storage = Environment.getExternalStorageDirectory();
                                File photo = new File(storage, "bloco/"+item.getFilename());

                                if (!isInsideFolder(new File(storage, "bloco"), photo)) {
                                    Log.e("download","invalid filename");
                                    return;
                                }

                                // only save the file when the whole download arrived
                                if(bytes.length==Integer.parseInt(item.getSize())) {

                                    // try-with-resources closes the stream even if write throws;
                                    // the exception then goes to the outer catch.
                                    try (FileOutputStream out = new FileOutputStream(photo)) {
                                        out.write(bytes);
                                    }

                                    // Marks the stored photo with cod_status 1 once the file is on
                                    // disk; an updateFoto result above 0 is logged as success.
                                    ContentValues values = new ContentValues();
                                    values.put("cod_foto",item.getCodFoto());
                                    values.put("cod_status",1);

                                    DBGeral dbGeral = new DBGeral(context);
                                    if (dbGeral.updateFoto(values,item.getCodFoto()) > 0) {
                                        Log.e("atualizar foto","success");
                                    } else {
                                        Log.e("atualizar foto","error");
                                    }
                                    // A new DBGeral is opened for each finished download and
                                    // closed right after its single update.
                                    dbGeral.close();

                                    Log.e("flashair","pronto");
                                }else{
                                    Log.e("download","not complete");
                                }

                            }catch (Exception e){
                                // Failures such as a non-numeric size from parseInt or an I/O
                                // error are only printed, with no retry.
                                e.printStackTrace();
                            }
                        }
                    };
                    // execute hands the URL to doInBackground as strings[0].
                    mTask.execute(url);

                    // While the full file downloads, the tile shows the remote thumbnail instead.
                    String url_thumbnail = "http://flashair/thumbnail.cgi?"+item.getDirectory()+"/"+item.getFilename();
                    Log.e("url_thumb",url_thumbnail);
                    Picasso.get().load(url_thumbnail)
                            .placeholder(R.mipmap.launcher)
                            .error(R.mipmap.launcher)
                            .into(holder.imgFoto);

                }else{

                    // The local file exists, so it is decoded from disk, scaled and center-cropped
                    // to 300x300 rather than shown at full size.
                    Picasso.get().load(photo)
                            .resize(300,300)
                            .centerCrop()
                            .placeholder(R.mipmap.launcher)
                            .error(R.mipmap.launcher)
                            .into(holder.imgFoto);
                }

        }else{
            holder.imgPlay.setVisibility(View.VISIBLE);

            // The frame is decoded on the calling thread during getView. createVideoThumbnail
            // returns null when no frame can be read, which leaves the tile empty.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(photo.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            holder.imgFoto.setImageBitmap(thumb);
        }

        return view;
    }
}
