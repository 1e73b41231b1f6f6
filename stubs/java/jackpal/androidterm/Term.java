/*
 * Stand-in (stubs/) for the terminal emulator that the app opens from its menu: a small shell
 * screen. It runs sh in the app's files folder with the app's bin folders first on PATH and
 * HOME at app_HOME; a line typed and entered goes to the shell, and its output shows above.
 */
package jackpal.androidterm;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Term extends Activity {
    private Process shell;
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(this);
        output = new TextView(this);
        output.setTypeface(Typeface.MONOSPACE);
        scroll.addView(output);
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTypeface(Typeface.MONOSPACE);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        layout.addView(input);
        setContentView(layout);

        String files = getFilesDir().getPath();
        // The shell runs on plain pipes with stderr merged into stdout, not on a pseudo-terminal
        // as in the real Term, so programs here see no tty and no window size, and any escape
        // sequences they print show up as raw text instead of being interpreted by a terminal
        // emulator.
        ProcessBuilder builder = new ProcessBuilder("sh").directory(getFilesDir()).redirectErrorStream(true);
        builder.environment().put("PATH", files + "/usr/sbin:" + files + "/usr/bin:" + files + "/sbin:"
                + files + "/bin:" + System.getenv("PATH"));
        builder.environment().put("HOME", getDir("HOME", MODE_PRIVATE).getPath());
        try {
            shell = builder.start();
        } catch (IOException e) {
            output.setText(e.toString());
            return;
        }
        final InputStream stream = shell.getInputStream();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                int n;
                try {
                    while ((n = stream.read(buffer)) != -1) {
                        final String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                output.append(text);
                                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                } catch (IOException e) {
                    // the shell is gone
                }
            }
        }).start();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                String line = input.getText().toString();
                input.setText("");
                output.append("$ " + line + "\n");
                try {
                    OutputStream stdin = shell.getOutputStream();
                    stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                } catch (IOException e) {
                    output.append(e + "\n");
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (shell != null) shell.destroy();
        super.onDestroy();
    }
}
