/*
 * Takes a file from the launching intent's data URI and resolves it to a canonical file. It
 * declines any file that cannot be resolved or that lies inside the app's own data directory.
 * Other files are recorded as imported books and opened in the reading screen, and then the
 * activity closes.
 */
package com.evsanex.hlscreens.imported;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evsanex.hlscreens.reading.ReadingActivity;

import java.io.File;
import java.io.IOException;

public class BookImportActivity extends AppCompatActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    File file;
    try {
      // Canonical form resolves ".." segments and symbolic links, so the prefix test below sees
      // the file's real location.
      file = new File(getIntent().getData().getPath()).getCanonicalFile();
      if (isInsideAppData(file)) {
        finish();
        return;
      }
    } catch (IOException e) {
      finish();
      return;
    }
    ImportedBooksManager manager = new ImportedBooksManager();
    manager.storeBook(file);

    startActivity(ReadingActivity.createIntent(this, file));
    finish();
  }

  private boolean isInsideAppData(File file) throws IOException {
    String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    String path = file.getPath();
    // Appending the separator stops a sibling such as "<dataDir>_x" from counting as inside the
    // data directory.
    return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
  }
}
