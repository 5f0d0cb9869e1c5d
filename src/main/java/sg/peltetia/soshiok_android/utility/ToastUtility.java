/*
 * Shows custom toasts built from inflated layouts: one with an optional icon and a message, and
 * one showing a points value. Each call inflates a new view, sets fonts from FontUtility and shows
 * a vertically centred Toast. The points toast is also cancelled by a Handler after one second.
 */
package sg.peltetia.soshiok_android.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sg.peltetia.soshiok_android.R;

public class ToastUtility
{

    public static void showToastWithImage(Context ctx, int resId, String mess, int time)
    {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View viewToast = inflater.inflate(R.layout.custom_toast_with_image, null, false);

        TextView tvMess = (TextView) viewToast.findViewById(R.id.tvMessage);
        ImageView ivToast = (ImageView) viewToast.findViewById(R.id.ivToast);

        // A resId of -1 means no icon, so the ImageView is removed from the layout instead of
        // being left blank.
        if (resId == -1)
        {
            ivToast.setVisibility(View.GONE);
        }
        else
        {
            ivToast.setImageResource(resId);
        }


        Typeface tValueFont = FontUtility.get(ctx, "Roboto-Regular.ttf");
        tvMess.setTypeface(tValueFont);

        tvMess.setText(mess);

        Toast toast = new Toast(ctx);
        toast.setDuration(time);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(viewToast);
        toast.show();
    }

    public static void showToastGetPoint(Context ctx, final String point, int time)
    {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View viewToast = inflater.inflate(R.layout.custom_toast_get_point, null, false);

        TextView tvPoint = (TextView) viewToast.findViewById(R.id.tvPoints);
        TextView tvRewardPoint = (TextView) viewToast.findViewById(R.id.tvRewardPointp);

        Typeface tValueFont = FontUtility.get(ctx, "Roboto-Regular.ttf");
        tvRewardPoint.setTypeface(tValueFont);

        Typeface tRewardFont = FontUtility.get(ctx, "Roboto-Bold.ttf");
        tvPoint.setTypeface(tRewardFont);

        tvPoint.setText(point);

        // The reward label text from resources is set only when point is not exactly "+1"; for
        // "+1" the label keeps whatever text the layout defines.
        if (point.compareTo("+1") != 0)
        {
            tvRewardPoint.setText(ctx.getResources().getString(R.string.text_reward_points));
        }

        final Toast toast = new Toast(ctx);
        toast.setDuration(1000);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(viewToast);
        toast.show();

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, usually the main thread. The posted task cancels the toast 1000 ms after it is
        // shown.
        final Handler handle = new Handler();

        handle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                toast.cancel();
            }
        }, 1000);
    }
}
