/*
 * Implements the binder side of a multi-instance invalidation service. Clients register a callback
 * under a name and get back an id, can unregister it, and can report changed tables, which are
 * relayed to the other clients registered under the same name. onTransact decodes codes 1, 2 and 3
 * and checks the interface descriptor first for every code from 1 to 0xFFFFFF. Within this binder,
 * the service's a, b and c are only read or changed while holding the lock of c, so registration,
 * removal and broadcast never interleave.
 */
package app.tasks

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import androidx.room.MultiInstanceInvalidationService

class InvalidationBinder(val service: MultiInstanceInvalidationService) : Binder(), PasswordRules {
    init {
        // Lets queryLocalInterface in the same process return this object itself instead of a
        // proxy.
        attachInterface(this, PasswordRules.DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun notifyTablesChanged(tables: Array<out String>, senderId: Int) {
        // An unknown sender id returns without broadcasting. Otherwise the tables go to every
        // other client whose stored name matches the sender's, so the sender never hears its own
        // change. finishBroadcast sits in finally because each beginBroadcast must be paired with
        // it.
        synchronized(service.c) {
            val sender = service.b[senderId] ?: return
            val broadcast = service.c.beginBroadcast()
            try {
                for (index in 0 until broadcast) {
                    val id = service.c.getBroadcastCookie(index) as Int
                    val name = service.b[id]
                    if (senderId != id && sender == name) {
                        try {
                            (service.c.getBroadcastItem(index) as ConnectionSpecs)
                                .onInvalidated(tables)
                        } catch (e: RemoteException) {
                            // A client that has gone away is skipped.
                        }
                    }
                }
            } finally {
                service.c.finishBroadcast()
            }
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val descriptor = PasswordRules.DESCRIPTOR
        // Only codes in the user transaction range carry the descriptor. INTERFACE_TRANSACTION
        // lies outside that range and is answered without a check.
        if (code in 1..0xFFFFFF) {
            data.enforceInterface(descriptor)
        }
        return when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply.writeString(descriptor)
                true
            }

            1 -> {
                val remote = data.readStrongBinder()
                val callback = remote?.queryLocalInterface(ConnectionSpecs.DESCRIPTOR) as? ConnectionSpecs
                    ?: ResultCallback().also { it.remote = remote }
                val clientName = data.readString()
                if (remote == null) throw NullPointerException("callback")
                var clientId = 0
                if (clientName != null) {
                    synchronized(service.c) {
                        // Ids come from a counter. With a at 4 the client gets 5. If register
                        // refuses the callback, a goes back to 4 and the reply carries 0, as it
                        // also does when the name is null.
                        val nextId = service.a + 1
                        service.a = nextId
                        if (service.c.register(callback, nextId)) {
                            service.b.put(nextId, clientName)
                            clientId = nextId
                        } else {
                            service.a -= 1
                        }
                    }
                }
                reply.writeNoException()
                reply.writeInt(clientId)
                true
            }

            2 -> {
                val remote = data.readStrongBinder()
                val callback = remote?.queryLocalInterface(ConnectionSpecs.DESCRIPTOR) as? ConnectionSpecs
                    ?: ResultCallback().also { it.remote = remote }
                val clientId = data.readInt()
                if (remote == null) throw NullPointerException("callback")
                synchronized(service.c) {
                    service.c.unregister(callback)
                    service.b.remove(clientId)
                }
                reply.writeNoException()
                true
            }

            3 -> {
                val senderId = data.readInt()
                notifyTablesChanged(data.createStringArray()!!, senderId)
                true
            }

            else -> super.onTransact(code, data, reply, flags)
        }
    }
}
