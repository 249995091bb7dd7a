/*
 * Starts a new message in a mail app. The setters store the recipient, subject and body, each
 * empty until set. start packs them into an ACTION_SENDTO intent and launches it, showing a long
 * toast instead if no app can take it.
 */
package mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens the user's mail app on a new message: from(activity).to(..).subject(..).body(..).start(). */
public class MailComposer {

    private final Activity activity;
    private String to = "";
    private String subject = "";
    private String body = "";

    private MailComposer(Activity activity) {
        this.activity = activity;
    }

    public static MailComposer from(Activity activity) {
        return new MailComposer(activity);
    }

    public MailComposer to(String to) {
        this.to = to;
        return this;
    }

    public MailComposer subject(String subject) {
        this.subject = subject;
        return this;
    }

    public MailComposer body(String body) {
        this.body = body;
        return this;
    }

    /** ACTION_SENDTO with a mailto: address, so only mail apps answer. */
    public void start() {
        // Uri.encode keeps characters such as '+' or spaces from breaking the mailto: address. The
        // address also goes into EXTRA_EMAIL for apps that read that extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No email app found", Toast.LENGTH_LONG).show();
        }
    }
}
