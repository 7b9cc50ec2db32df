/*
 * Runs the Bluetooth mesh inside an Android foreground service. On the START action it creates a
 * low-importance notification channel and posts the ongoing notification through startForeground.
 * It then builds and starts a BluetoothMeshService with a MeshTransport and a MeshInbox delegate;
 * onDestroy stops it and clears the reference.
 */
package com.alritix.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import unnamed.BluetoothMeshService
import unnamed.MeshInbox
import unnamed.MeshTransport

/** Keeps the mesh service running in the foreground; START starts it. */
class MeshForegroundService : Service() {
    var meshService: BluetoothMeshService? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The null check makes repeated START intents do nothing while the mesh runs; any other
        // action, or the null intent of a sticky restart, starts nothing.
        if (intent?.action == ACTION_START && meshService == null) {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Mesh", NotificationManager.IMPORTANCE_LOW))
            val notification = Notification.Builder(this, CHANNEL)
                .setContentTitle("Mesh chat running")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .build()
            startForeground(1, notification)
            meshService = BluetoothMeshService(this, MeshTransport()).also { it.delegate = MeshInbox(); it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        meshService?.stop()
        meshService = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.alritix.android.service.START"
        private const val CHANNEL = "mesh"
    }
}
