package expo.modules.pensopaymentnotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.text.NumberFormat
import java.util.Locale

/**
 * Aviso propio para compras no confirmadas: al tocarlo abre la app. Tambien emite una
 * notificacion corta de prueba.
 */
object PaymentNotifier {
    /**
     * Fixed id: a new pending notice replaces the previous one instead of stacking, and
     * cancelPending removes it.
     */
    private const val PENDING_NOTIFICATION_ID = 31249
    const val PENDING_CHANNEL_ID = "compras-por-confirmar"

    /**
     * A separate id so a test notice never replaces a pending one.
     */
    private const val TEST_NOTIFICATION_ID = 31250
    const val TEST_CHANNEL_ID = "pagos-avisos-prueba"

    /** Deep link que abre la app en los avisos de pago. */
    private const val OPEN_URL = "penso://avisos-de-pago"

    /** Cancela el aviso de pendientes. */
    fun cancelPending(context: Context) {
        // Without a NotificationManager there is nothing to cancel.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(PENDING_NOTIFICATION_ID)
    }

    fun notifyPending(context: Context, receipt: Receipt) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Respeta el toggle del sistema: sin permiso/toggle no se postea.
        if (!nm.areNotificationsEnabled()) return
        // The channel must exist before notifying on API 26+; recreating an existing id does not
        // reset the user's settings for it.
        channel(nm, PENDING_CHANNEL_ID, "Compras por confirmar", NotificationManager.IMPORTANCE_DEFAULT)

        val money = formatAmount(receipt.amount, receipt.currency)
        val body = "$money${receipt.merchant?.let { " en $it" } ?: ""} (${receipt.sourceLabel}). " +
            "Toca para confirmarla."

        // setPackage keeps the deep link inside this app instead of offering other handlers.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URL))
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent; FLAG_IMMUTABLE is required when targeting API 31+.
        val openIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // publicVersion oculta monto y comercio en la pantalla de bloqueo; el contenido real
        // se ve tras desbloquear.
        nm.notify(
            PENDING_NOTIFICATION_ID,
            builder(context, PENDING_CHANNEL_ID)
                .setContentTitle("¿Anotamos esta compra?")
                .setContentText(body)
                .setContentIntent(openIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    builder(context, PENDING_CHANNEL_ID)
                        .setContentTitle("Penso detect\u00f3 una compra")
                        .setContentText("Desbloquea para revisarla")
                        .build(),
                )
                .build(),
        )
    }

    /** Lanza una notificacion corta de prueba para verificar OEM/permisos. */
    fun postTest(context: Context, title: String, text: String): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // False tells the caller the test was not posted: no manager or notifications off.
        if (!nm.areNotificationsEnabled()) return false
        channel(nm, TEST_CHANNEL_ID, "Prueba de pagos por avisos", NotificationManager.IMPORTANCE_DEFAULT)
        nm.notify(
            TEST_NOTIFICATION_ID,
            builder(context, TEST_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build(),
        )
        return true
    }

    /**
     * getIdentifier returns 0 when the drawable does not exist, hence the fallback to the app
     * icon.
     */
    private fun builder(context: Context, channelId: String): Notification.Builder {
        // Icono "notification_icon" si existe; si no, el icono de la app.
        val iconRes = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
            .takeIf { it != 0 } ?: context.applicationInfo.icon
        // The channel constructor exists only from API 26; older versions have no channels.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId).setSmallIcon(iconRes)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setSmallIcon(iconRes)
        }
    }

    private fun channel(nm: NotificationManager, id: String, name: String, importance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }

    /** Formato es-CL con separador de miles y sin decimales para CLP; "$" o "US$". */
    private fun formatAmount(amount: Double, currency: String): String {
        // es-CL groups with '.' and uses ',' for decimals: 12345.6 CLP gives "$12.346", 12.5 USD
        // gives "US$12,50". Any other currency gets "$" with two decimals.
        val format = NumberFormat.getNumberInstance(Locale("es", "CL")).apply {
            maximumFractionDigits = if (currency == "CLP") 0 else 2
            minimumFractionDigits = if (currency == "CLP") 0 else 2
        }
        val symbol = if (currency == "USD") "US$" else "$"
        return symbol + format.format(amount)
    }
}
