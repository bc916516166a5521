package code43w.rafa;

/**
 * Servicio de mensajes al usuario: avisos, notificaciones y errores.
 */
public interface IMessage {

    void showWarning(String message);

    void showNotification(String message);

    void showError(String message);
}
