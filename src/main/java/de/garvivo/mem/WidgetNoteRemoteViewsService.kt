package de.garvivo.mem

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the widget's list the factory for the widget id carried by the adapter intent. */
class WidgetNoteRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        WidgetNoteRemoteViewsFactory(applicationContext, intent)
}
