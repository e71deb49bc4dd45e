/*
 * A fragment for choosing a corrective action, from a stored list or typed in, and saving it
 * against the recording named by the "ts" argument. onAttach keeps the context and creates a
 * RealmHelper. onViewCreated wires both buttons and fills the option list. The picker dialogs set
 * currentAction and the label, and the save button writes the action with the timestamp, then
 * invokes didClickSave. The host should supply "ts" in the arguments and may set didClickSave to
 * react after a save.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.R

class AddCorrActionFragment(): Fragment() {

    var mContext: Context? = null
    /**
     * Options for the picker, rebuilt in onViewCreated as the stored actions followed by a final
     * "Custom Action" entry.
     */
    val item: MutableList<String> = mutableListOf()
    var realmHelper: RealmHelper? = null
    var didClickSave: (() -> Unit)? = null
    /**
     * Stays null until the user picks or types an action, and saving is refused while it is null.
     */
    private var currentAction: String? = null
    private var saveButton: Button? = null
    private var addedTV: TextView? = null
    private var actionBtt: Button? = null
    private var passedTimeString: String? = null

    init {
        retainInstance = false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       return inflater!!.inflate(R.layout.fragment_add_c_action,container,false)

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        saveButton = view?.findViewById(R.id.save_action_btt)
        addedTV = view?.findViewById(R.id.added_action_tv)
        // currentAction lives on the fragment rather than the view, so a recreated view shows the
        // earlier choice again.
        addedTV?.text = currentAction ?: ""
        saveButton?.setOnClickListener(

                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        savedTapped()
                    }})

        actionBtt = view?.findViewById(R.id.add_action_btt)
        actionBtt?.setOnClickListener(

                object : View.OnClickListener {
                    override fun onClick(view: View) {
                    showPicker()
                }})

        // The timestamp tells the save call which recording gets the action; if it is missing,
        // save only shows "Nothing saved".
        val timeStamp = arguments.getString("ts")
       if (timeStamp != null){
           passedTimeString = timeStamp
       }
        // Clearing first stops the entries from doubling each time the view is created again.
        item.clear()
        val actions = realmHelper?.getAllCorrActions()

        // An empty result only shows a toast, which leaves the list holding just "Custom Action".
        if (actions != null && actions.size == 0){
            showToast("No Corrective Actions Created")
        }else{
            item.addAll(actions!!)
        }
        item.add("Custom Action")

    }

    private fun showPicker() {

        val rMContext = mContext ?: return

        // A size of 1 means only "Custom Action" is present; the hint is shown, but the dialog
        // still opens.
        if (item.size == 1){
            showToast("Add more corrective actions from the menu")
        }


        MaterialDialog.Builder(rMContext)
                .title("Choose an Action")
                .items(item)
                .itemsCallback(object: MaterialDialog.ListCallback{
                   override fun onSelection(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence?) {

                        // The last entry is always "Custom Action"
                        if (which == item.lastIndex){
                            showCustomActionField()
                        }else{

                            // getOrNull returns null for an index outside the list, so no action
                            // is set in that case.
                            item.getOrNull(which)?.let {
                                currentAction = it
                                addedTV?.text = it
                            }

                        }

                        }
                }).show()

    }

    private fun showCustomActionField(){

        val rMContext = mContext ?: return

        MaterialDialog.Builder(rMContext)
                .title("Custom Action")
                .content("Add your custom action here.")
                .inputRangeRes(1, 20, R.color.circle_red)
                .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                .input("",null, object: MaterialDialog.InputCallback{
                    override fun onInput(dialog: MaterialDialog, input: CharSequence?) {

                        if (input != null){
                            currentAction = input.toString()
                            addedTV?.text = currentAction
                        }
                    }
                }).show()

    }

    private fun savedTapped(){

        // Both values are needed: with a timestamp but no chosen action, nothing is written, the
        // callback does not run, and a toast appears.
        if (currentAction != null && passedTimeString != null){

            realmHelper?.setRecordingCorrectiveAction(passedTimeString!!,currentAction!!)

            didClickSave?.invoke()

        }else{
            showToast("Nothing saved")
        }


    }

    private fun showToast(msg: String){

        // When the fragment is not attached, there is no context, and the message is dropped
        // silently.
        val context = mContext
        if (context != null){
            val toast = Toast.makeText(context,msg,Toast.LENGTH_SHORT)
            toast.show()
        }

    }


    /**
     * Each attach creates a new RealmHelper bound to the given context, replacing any earlier one.
     */
    private fun willAttachContext(context: Context){
        realmHelper = RealmHelper(context)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext = context

        mContext?.let { willAttachContext(it) }

    }

    /**
     * Android also calls this older overload, so the context and helper are set from it as well;
     * when both overloads run, the helper is created twice.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        mContext = activity

        mContext?.let { willAttachContext(it) }
    }


}// Required empty public constructor
