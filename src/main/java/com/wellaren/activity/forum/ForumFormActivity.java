/*
 * Subclasses call setUpForm from onCreate with a layout and the ids of their EditTexts. It binds
 * those fields and wires the submit button, which hands the trimmed texts to a SubmitTask.
 * SubmitTask runs the subclass's submit off the main thread and turns any exception into a null
 * result after passing it to ExceptionHandler. onPostExecute then picks one of three outcomes:
 * success, the server's own message, or the standard error string.
 */
package com.wellaren.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.learn.german.chi.R;

import app.core.api.ForumClient;
import app.core.support.BackgroundTask;
import app.core.util.ExceptionHandler;

/**
 * A form of text fields that is sent to the forum off the main thread. Every field is required;
 * on success the activity finishes, otherwise the server's message is shown.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText[] fields;

    /** Sends the fields' texts, in the order of the ids given to setUpForm. */
    public abstract ForumClient.ActionResult submit(String[] values) throws Exception;

    /** Called once the server accepted the form, before the activity finishes. */
    public void onSubmitted() {
    }

    public void setUpForm(int layoutRes, int... fieldIds) {
        setContentView(layoutRes);
        appContext = (ApplicationContext) getApplicationContext();
        // Falls back to module 0 when the starting intent carries no ARG_MODULE_ID extra.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);

        // The array keeps the order of fieldIds, so values[i] in submit always belongs to the i-th
        // id passed here.
        fields = new EditText[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++)
            fields[i] = findViewById(fieldIds[i]);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] values = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = fields[i].getText().toString().trim();
                    // Trimming first makes a field of only spaces count as empty. The loop returns
                    // at the first empty field, so one toast shows and no task is started.
                    if (TextUtils.isEmpty(values[i])) {
                        Toast.makeText(ForumFormActivity.this, R.string.empty_field_message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                new SubmitTask().execute(values);
            }
        });
    }

    public class SubmitTask extends BackgroundTask<String, Void, ForumClient.ActionResult> {
        @Override
        public ForumClient.ActionResult doInBackground(String... values) {
            try {
                return submit(values);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            if (result != null && result.success) {
                onSubmitted();
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
