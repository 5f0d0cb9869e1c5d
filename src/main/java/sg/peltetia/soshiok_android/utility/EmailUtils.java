/*
 * Builds chooser Intents that offer only installed apps whose package or activity name contains
 * "mail": one shares an article with an image and a link, the other sends a tip to a fixed
 * address. Both ask the package manager for send handlers, build one Intent pinned to the package
 * of each matching app, and return null when no handler or no mail app is found. The first
 * matching Intent becomes the chooser's main target, and the rest are passed as extra initial
 * choices.
 */
package sg.peltetia.soshiok_android.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

public class EmailUtils {

    @SuppressLint("DefaultLocale")
    public static Intent createShareEmailIntent(Context context, String title,
                                                String content, Uri imgUri,
                                                String linkAttatch) {
        List<Intent> targetedSendEmailIntents = new ArrayList<Intent>();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("image/*");
        List<ResolveInfo> resInfo = context.getPackageManager()
                .queryIntentActivities(emailIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedSendEmail = new Intent(android.content.Intent.ACTION_SEND);
                targetedSendEmail.setType("image/*");
                targetedSendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                // The body is HTML: the title, a line break, the content if given, then a link to
                // linkAttatch if given. Example: title "T", content null and link "L" give
                // T<br><br><a href=L>Check this out on SoShiok</a>, which Html.fromHtml turns into
                // styled text.
                StringBuilder tmpContent = new StringBuilder(title).append("<br>");
                if (content != null) {
                    tmpContent.append(content);
                }
                if (linkAttatch != null) {
                    tmpContent.append("<br>")
                            .append("<a href=")
                            .append(linkAttatch)
                            .append(">Check this out on SoShiok</a>");
                }

                targetedSendEmail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(tmpContent.toString()));
                if (imgUri != null) {
                    targetedSendEmail.putExtra(android.content.Intent.EXTRA_STREAM, imgUri);
                }

                // The match ignores case and checks either the package or the activity class name;
                // setPackage then pins the Intent to that app, so the chooser offers exactly it.
                if (info.activityInfo.packageName.toLowerCase().contains("mail")
                        || info.activityInfo.name.toLowerCase().contains("mail")) {
                    targetedSendEmail.setPackage(info.activityInfo.packageName);
                    targetedSendEmailIntents.add(targetedSendEmail);
                }
            }
            // No mail app found
            if (targetedSendEmailIntents.isEmpty()) {
                return null;
            }
            // Example: three mail apps give a chooser whose main target is the first, with the
            // other two in EXTRA_INITIAL_INTENTS; with one app that array is empty.
            Intent chooserIntent = Intent
                    .createChooser(targetedSendEmailIntents.remove(0), "Send mail");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedSendEmailIntents.toArray(new Parcelable[] {}));
            return chooserIntent;
        } else {
            return null;
        }
    }

    @SuppressLint("DefaultLocale")
    public static Intent createSendTipEmailIntent(Context context, String title,
                                                  String content) {
        // The mailto URI names the recipient and carries title and content as the subject and body
        // query parameters.
        String uriText = "mailto:tips@mail.example" + "?subject="
                + title + "&body=" + content;
        Uri uri = Uri.parse(uriText);

        List<Intent> targetedSendEmailIntents = new ArrayList<Intent>();
        // Candidates come from a text/plain ACTION_SEND query, but each targeted Intent uses
        // ACTION_SENDTO with the mailto URI.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager()
                .queryIntentActivities(emailIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedSendEmail = new Intent(android.content.Intent.ACTION_SENDTO);
                targetedSendEmail.setType("text/plain");
                targetedSendEmail.setData(uri);
                if (info.activityInfo.packageName.toLowerCase().contains("mail")
                        || info.activityInfo.name.toLowerCase().contains("mail")) {
                    targetedSendEmail.setPackage(info.activityInfo.packageName);
                    targetedSendEmailIntents.add(targetedSendEmail);
                }
            }
            // No mail app found
            if (targetedSendEmailIntents.isEmpty()) {
                return null;
            }
            Intent chooserIntent = Intent
                    .createChooser(targetedSendEmailIntents.remove(0), "Send mail");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedSendEmailIntents.toArray(new Parcelable[] {}));
            return chooserIntent;
        } else {
            return null;
        }

    }
}
