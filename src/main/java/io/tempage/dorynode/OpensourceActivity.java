/*
 * Shows a static credits screen by filling the layout's text view with an HTML list of bundled
 * open-source components, each with its project address and license. The same markup is rendered
 * on every API level; only the parsing call differs.
 */
package io.tempage.dorynode;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OpensourceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource);

        TextView o = (TextView)findViewById(R.id.opensourceTextView);

        // The flag-taking fromHtml overload exists from API 24 (N); older versions only have the
        // single-argument form, which gives the same legacy rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Line breaks come from the br tags; the newline characters inside the strings are
            // treated as ordinary whitespace by the HTML parser.
            o.setText(Html.fromHtml("<strong>node.js</strong> - https://github.com/nodejs/node<br>MIT<br><br>" +
                    "<strong>libuv</strong> - https://github.com/libuv/libuv<br>MIT<br><br>" +
                    "<strong>dorypuppy</strong> - https://github.com/ivere27/dorypuppy<br>Apache License 2.0<br><br>" +
                    "<strong>jgit</strong> - https://github.com/eclipse/jgit<br>EDL<br><br>" +
                    "<strong>Android-Terminal-Emulator\n</strong> - https://github.com/jackpal/Android-Terminal-Emulator<br>Apache License 2.0<br>" +
                    "<strong>Android-Terminal-Emulator\n</strong> - https://github.com/fuenor/Android-Terminal-Emulator<br>Apache License 2.0", Html.FROM_HTML_MODE_LEGACY));
        } else{
            o.setText(Html.fromHtml("<strong>node.js</strong> - https://github.com/nodejs/node<br>MIT<br><br>" +
                    "<strong>libuv</strong> - https://github.com/libuv/libuv<br>MIT<br><br>" +
                    "<strong>dorypuppy</strong> - https://github.com/ivere27/dorypuppy<br>Apache License 2.0<br><br>" +
                    "<strong>jgit</strong> - https://github.com/eclipse/jgit<br>EDL<br><br>" +
                    "<strong>Android-Terminal-Emulator\n</strong> - https://github.com/jackpal/Android-Terminal-Emulator<br>Apache License 2.0<br>" +
                    "<strong>Android-Terminal-Emulator\n</strong> - https://github.com/fuenor/Android-Terminal-Emulator<br>Apache License 2.0"));
        }
    }

}
