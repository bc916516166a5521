package code43w.rafa;

import android.content.Context;

/**
 * Punto único donde se obtienen los servicios de la aplicación.
 */
public class IoC {

    public static IMessage getMessageService(Context context) {
        return new ToastMessage(context);
    }
}
