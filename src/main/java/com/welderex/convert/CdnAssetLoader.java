package com.welderex.convert;

import android.content.Context;
import android.net.Uri;

import com.welderex.database.AppDatabase;
import com.welderex.utils.Application;
import com.welderex.utils.FileDownloader;
import com.live.hootout.R;

import f.e.i.m.c_2;
import f.e.i.m.d_2;
import f.g.a.a.g1.e_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CdnAssetLoader {


    private static HashMap<String, f.g.a.a.g1.a> downloadTasks = new HashMap<>();

    public CdnAssetLoader() {
    }


    private static void queueDownload(String url, String eid, Context c, ArrayList<Integer> pending) {
        if (downloadTasks.containsKey(eid)) {

            f.g.a.a.g1.a task = downloadTasks.get(eid);


            if (task == null && pending != null){
                pending.add(0,pending.get(0)+1);
            }
            return;
        }

        Uri uri = Uri.parse(url);
        f.g.a.a.g1.b factory  = new f.g.a.a.g1.b(Application.getDownloadCache(eid),Application.getDataSourceFactory(eid));
        e_2 task = new e_2(uri,eid,factory);

        downloadTasks.put(eid, task);
        try {
            task.a( null);
        } catch (InterruptedException | IOException e) {
            task.a();
        }
    }


    public static synchronized Object[] downloadBlocking(String url,String eid,Context c,DownloadMarker downloadMarker) {

        Object[] playerState = new Object[2];

        Uri uri = Uri.parse(url);

        f.g.a.a.g1.b factory  = new f.g.a.a.g1.b(Application.getDownloadCache(null),Application.getDataSourceFactory(null));
        e_2 task = new e_2(uri,null,factory);

        try {
            task.a( null);
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            task.a();
        }
        return playerState;
    }

    public void prefetchImage(f.b.a.e.c.a item, Context c) {

        d_2 builder = d_2.b(Uri.parse("https://media.example/" + item.d() + ".png?s=480"));

        builder.a(f.e.i.e.d_2.HIGH);
        builder.a(c_2.b.FULL_FETCH);

        c_2 request = builder.a();
        f.e.f.b.a.c_2.a().a(request, c);
    }

    public void downloadMedia(f.b.a.e.c.a item, Context c, AppDatabase database, ArrayList<Integer> pending) {
        boolean isVideo = item.g() != null && item.g().startsWith("video");

        if (isVideo) {
            String type[] = item.g().split("=");

            queueDownload(c.getResources().getString(R.string.cdn_url) + "" + type[1], item.l() + "", c, pending);

            return;
        }

        if (database == null) {
            return;
        }

        FileDownloader downloader =  new FileDownloader(database) {

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(int count) {


            }
        };
        String  url = c.getResources().getString(R.string.cdn_url)+"/" +""+item.l();
        String name = item.l().toString() + "" ;
        boolean success = downloader.download(url,
                new File(c.getExternalFilesDir("HootImages"),name));

        //Failed
        if (!success)
            downloader.download(url,
                    new File(c.getExternalFilesDir("HootImages"),name));

    }
}
