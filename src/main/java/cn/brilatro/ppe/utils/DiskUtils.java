package cn.brilatro.ppe.utils;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class DiskUtils {

    public static void init(Context context) {
        Utils.init((Application) context.getApplicationContext());
    }

    /**
     * While the free share of the disk holding dir is under percent %, deletes dir's oldest file.
     * A null dir means the log folder.
     */
    public static void checkAndRemove(int percent, File dir) {
        if (dir == null) dir = LogCat.getLogDir();
        File[] files = dir.listFiles(File::isFile);
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (dir.getUsableSpace() * 100 >= percent * dir.getTotalSpace()) return;
            file.delete();
        }
    }
}
