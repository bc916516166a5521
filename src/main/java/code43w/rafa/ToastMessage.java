/*
 * Shows IMessage text as long-duration toasts styled by severity: the warning, notification and
 * error methods differ only in the drawable set as the toast view's background, with 25 pixels of
 * padding on every side. The context given to the constructor is used for every toast, and each
 * call builds and shows a new one.
 */
package code43w.rafa;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastMessage implements IMessage {

    private Context context = null;

    public ToastMessage(Context context){
        this.context = context;
    }

    @Override
    public void showWarning(String message) {
        Toast msg = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
        View view = msg.getView();
        view.setBackgroundResource(R.drawable.warningmessage);
        view.setPadding(25,25,25,25);
        msg.show();
    }

    @Override
    public void showNotification(String message) {
        Toast msg = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
        View view = msg.getView();
        view.setBackgroundResource(R.drawable.notificationmessage);
            view.setPadding(25,25,25,25);
        msg.show();
    }

    @Override
    public void showError(String message) {
        Toast msg = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
        View view = msg.getView();
        view.setBackgroundResource(R.drawable.errormessage);
        view.setPadding(25,25,25,25);
        msg.show();
    }

}
