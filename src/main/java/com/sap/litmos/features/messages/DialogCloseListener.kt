package com.sap.litmos.features.messages

/**
 * Implemented by screens that must react when a named dialog closes.
 */
interface DialogCloseListener {
    /**
     *  Function called while closing the Dialog
     *  @param dialogName this denotes the dialog name for which the OnCloseFunction was called
     */
    fun handleDialogClose(dialogName:String)
}
