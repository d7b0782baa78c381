package org.jaltavia.scenes.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import org.jaltavia.scenes.R;
import org.jaltavia.scenes.bean.BRTCStream;
import org.jaltavia.scenes.bean.BRTCUser;

/**
 * The user list and stream list dialogs of the multi-user screen. The Builder turns the lists into
 * text; the caller sets a listener on {@code refresh}, passes the lists again and calls
 * {@code refresh()} to redraw the open dialog.
 */
public class ListDialog extends Dialog {

    public ListDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String listString = "";
        private BRTCUser myUser;
        private String myStreamID;
        private TextView listText;
        // The refresh button, set by create()
        public View refresh;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        // One line per user: the user ID, then the name when there is one (remote users have none)
        public void setUserListString(ArrayList<BRTCUser> users) {
            StringBuilder text = new StringBuilder();
            for (BRTCUser user : users) {
                text.append(user.userID);
                if (user.userName != null) {
                    text.append("  ").append(user.userName);
                }
                text.append('\n');
            }
            listString = text.toString();
        }

        public void setMyStream(BRTCUser user, String myStreamID) {
            this.myUser = user;
            this.myStreamID = myStreamID;
        }

        // The own stream first (only while publishing), then each remote stream with its owner and tracks
        public void setStreamListString(ArrayList<BRTCStream> streams, boolean isPublish) {
            StringBuilder text = new StringBuilder();
            if (isPublish) {
                text.append(myStreamID).append("  (").append(myUser.userID).append(", 我)\n");
            }
            for (BRTCStream stream : streams) {
                text.append(stream.streamID).append("  (").append(stream.user.userID).append(")")
                        .append("  audio:").append(stream.enableAudio ? "on" : "off")
                        .append("  video:").append(stream.enableVideo ? "on" : "off").append('\n');
            }
            listString = text.toString();
        }

        public ListDialog create() {
            ListDialog dialog = new ListDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
            ((TextView) view.findViewById(R.id.listTitle)).setText(title);
            listText = view.findViewById(R.id.listText);
            refresh = view.findViewById(R.id.listRefresh);
            view.findViewById(R.id.listClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
            refresh();
            return dialog;
        }

        public void refresh() {
            listText.setText(listString);
        }
    }
}
