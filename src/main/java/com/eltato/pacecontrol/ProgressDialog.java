/*
 * Shows the progress of a background task started by its hosting activity and keeps that display
 * across recreation. The activity must implement TaskStarter; on the first resume of a fragment
 * created without saved state, startTask receives the request code from the arguments, and the
 * AsyncTask it returns is executed. setStatus records a ViewFlipper child index and a message
 * resource code with format arguments; both go into the instance bundle, and the dialog view is
 * rebuilt from them. onCreate expects an arguments bundle carrying "requestCode" and
 * "titleMessageId".
 */
package com.eltato.pacecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class ProgressDialog extends DialogFragment
{
    /**
     * startTask must return a task that has not yet been executed, since onResume calls execute on
     * it.
     */
    public interface TaskStarter
    {
        AsyncTask<Void, Void, Object> startTask(int requestCode, ProgressDialog progressDialog);
    }

    /**
     * A code of -1 means no message; the arguments are sent with writeArray, so each must be a
     * type a Parcel can write.
     */
    private static final class Message implements Parcelable
    {
        private final int code;
        private final Object[] args;

        public Message()
        {
            this(-1, null);
        }

        public Message(int code, Object[] args)
        {
            this.code = code;
            this.args = args;
        }

        public int getCode()
        {
            return code;
        }

        public Object[] getArgs()
        {
            return args;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(code);
            // Code then arguments, the order the Parcel constructor reads them in.
            dest.writeArray(args);
        }

        public Message(Parcel in)
        {
            code = in.readInt();
            args = in.readArray(Object.class.getClassLoader());
        }

        public static final Creator<Message> CREATOR = new Creator<Message>()
        {
            @Override
            public Message createFromParcel(Parcel source)
            {
                return new Message(source);
            }

            @Override
            public Message[] newArray(int size)
            {
                return new Message[size];
            }
        };
    }

    private int requestCode;
    private TaskStarter host;
    private WorkoutFormatter formatter;

    /**
     * Index of the ViewFlipper child to show.
     */
    private int status;
    private Message message;

    private int titleId;
    /**
     * True only for a fragment created without saved state, until onResume has started the task,
     * so recreation never starts it a second time.
     */
    private boolean isFresh;

    // Views
    private ViewFlipper statusFlipper;
    private TextView statusText;

    private void updateStatusView()
    {
        // A code of -1 leaves the status text as the layout defines it.
        statusFlipper.setDisplayedChild(status);
        if(message.getCode() != -1)
            statusText.setText(formatter.getFormattedString(message.getCode(), message.getArgs()));
    }

    /**
     * The arguments are kept and later passed to getFormattedString with the message code.
     */
    public void setStatus(int status, int messageCode, Object ... args)
    {
        this.status = status;
        this.message = new Message(messageCode, args);

        updateStatusView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the activity does not implement TaskStarter.
        this.host = (TaskStarter) getActivity();
        if(savedInstanceState == null)
        {
            isFresh = true;

            status = 0;
            message = new Message();
        }
        else
        {
            isFresh = false;

            status = savedInstanceState.getInt("status");
            // Restores the values written in onSaveInstanceState, so the recreated dialog shows
            // the last status.
            message = savedInstanceState.getParcelable("message");
        }

        Bundle boundArgs = getArguments();

        requestCode = boundArgs.getInt("requestCode");
        titleId = boundArgs.getInt("titleMessageId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Created here because updateStatusView, called below, formats through it.
        this.formatter = new WorkoutFormatter(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        statusFlipper = (ViewFlipper) view.findViewById(R.id.statusViewFlipper);
        statusText = (TextView) view.findViewById(R.id.statusTextView);

        updateStatusView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(titleId)
                .setPositiveButton(R.string.dialog_close_button, null);

        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(isFresh)
        {
            // The flag is cleared after execute, so later resumes skip this block.
            host.startTask(requestCode, this).execute();
            isFresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys match the ones read back in onCreate.
        outState.putInt("status", status);
        outState.putParcelable("message", message);

        super.onSaveInstanceState(outState);
    }
}
