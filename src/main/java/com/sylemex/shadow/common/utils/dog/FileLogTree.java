package com.sylemex.shadow.common.utils.dog;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Appends each log line to log.txt in the app's files directory, e.g.
 * "2024-05-01 12:00:00.000 D/OkHttp: --> GET ...". A line logged without a tag carries the calling
 * class's name. The file is opened for each line and grows until the app's data is cleared.
 */
public class FileLogTree extends Timber.DebugTree {
  private static final String PRIORITIES = "??VDIWEA";

  private final File file;
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

  public FileLogTree(Context context) {
    file = new File(context.getFilesDir(), "log.txt");
  }

  @Override
  protected synchronized void log(int priority, String tag, String message, Throwable t) {
    // The message already ends with the throwable's stack trace when there is one.
    try (Writer writer = new FileWriter(file, true)) {
      writer.write(dateFormat.format(new Date()) + " " + PRIORITIES.charAt(priority) + "/"
          + tag + ": " + message + "\n");
    } catch (IOException e) {
      // A line that cannot be written is lost; logging it would only fail again.
    }
  }
}
