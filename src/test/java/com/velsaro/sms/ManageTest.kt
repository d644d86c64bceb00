/*
 * Exercises the generic module screens, a list of records per module and a form that creates or
 * edits one, against live ManageApi data. Each test logs in first, reads or changes records
 * through ManageApi directly to know what the screens must show, then opens the screen with a
 * module key extra and waits for its background load. The form is opened for create with only the
 * module key and for edit with the record serialized as item_json.
 */
package com.velsaro.sms

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManageTest {
    /**
     * The !! fails the test at once on a key ManageModule does not know.
     */
    private fun module(key: String) = ManageModule.fromKey(key)!!

    private fun openList(key: String): ManageListActivity =
        Robolectric.buildActivity(ManageListActivity::class.java,
            Intent(app, ManageListActivity::class.java).putExtra("module", key)).setup().get()

    /**
     * Waits for exactly count rows, since the list fills after a background load; a wrong count
     * times out after 10 seconds.
     */
    private fun loadedRows(list: ManageListActivity, count: Int): List<View> {
        val rv = list.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("$count rows") { rows(rv).size == count }
        return rows(rv)
    }

    private fun openForm(key: String, item: JSONObject? = null): ManageFormActivity =
        Robolectric.buildActivity(ManageFormActivity::class.java,
            Intent(app, ManageFormActivity::class.java).putExtra("module", key)
                .apply { item?.let { putExtra("item_json", it.toString()) } }).setup().get()

    /**
     * Every direct child of formFields is taken to be an input, in field order, so the first is
     * the required field.
     */
    private fun inputs(form: ManageFormActivity): List<TextInputEditText> =
        form.findViewById<LinearLayout>(R.id.formFields).let { c -> (0 until c.childCount).map { c.getChildAt(it) as TextInputEditText } }

    @Before
    fun login() = loginForTest()

    @Test
    fun ticketRowsShowTheirRecordsAndTapEditAndOpenTheirScreens() {
        val tickets = items(ManageApi.list(app, module("tickets")).getOrThrow())
        val list = openList("tickets")
        val row = loadedRows(list, tickets.size)[0]
        assertEquals(tickets[0].getString("subject"), row.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals(View.GONE, list.findViewById<View>(R.id.txtEmpty).visibility)

        // Tapping the row opens the form for that record, while btnEdit opens the ticket's detail
        // screen by id.
        row.performClick()
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(ManageFormActivity::class.java.name, edit.component?.className)
        assertEquals(tickets[0].getLong("id"), JSONObject(edit.getStringExtra("item_json")!!).getLong("id"))
        row.findViewById<View>(R.id.btnEdit).performClick()
        val detail = shadowOf(list).nextStartedActivity
        assertEquals(TicketDetailActivity::class.java.name, detail.component?.className)
        assertEquals(tickets[0].getLong("id"), detail.getLongExtra("ticket_id", -1))
        // The add button opens the form with the module key and no item_json, which marks a
        // create.
        list.findViewById<View>(R.id.fabAdd).performClick()
        val add = shadowOf(list).nextStartedActivity
        assertEquals("tickets", add.getStringExtra("module"))
        assertEquals(null, add.getStringExtra("item_json"))

        val chats = items(ManageApi.list(app, module("live_chat")).getOrThrow())
        val chatList = openList("live_chat")
        // Live chat has no add button, and its rows open the conversation by conversation_id.
        assertEquals(View.GONE, chatList.findViewById<View>(R.id.fabAdd).visibility)
        loadedRows(chatList, chats.size)[0].performClick()
        assertEquals(chats[0].getLong("id"), shadowOf(chatList).nextStartedActivity.getLongExtra("conversation_id", -1))
    }

    @Test
    fun aModuleWithNoRecordsShowsTheEmptyText() {
        val stolen = module("stolen")
        // Every stolen record is deleted first, so the list has nothing to load whatever the data
        // held.
        items(ManageApi.list(app, stolen).getOrThrow()).forEach { ManageApi.delete(app, stolen, it.getLong("id")).getOrThrow() }
        val list = openList("stolen")
        val empty = list.findViewById<TextView>(R.id.txtEmpty)
        waitUntil("empty text") { empty.visibility == View.VISIBLE }
        // The empty state reuses the invoices_empty string.
        assertEquals(app.getString(R.string.invoices_empty), empty.text)
    }

    @Test
    fun deleteAsksFirstThenRemovesTheRecord() {
        val contacts = module("contacts")
        // A record with a unique name gives a row that can be picked out among the others.
        val id = ManageApi.create(app, contacts, JSONObject().put("name", "Delete Me").put("email", "d@x.test"))
            .getOrThrow().getJSONObject("item").getLong("id")
        val count = items(ManageApi.list(app, contacts).getOrThrow()).size
        val list = openList("contacts")
        val row = loadedRows(list, count).first { it.findViewById<TextView>(R.id.txtTitle).text == "Delete Me" }
        row.findViewById<View>(R.id.btnDelete).performClick()
        // The delete button alone changes nothing on the server; only the dialog's positive button
        // removes the record.
        assertTrue(items(ManageApi.list(app, contacts).getOrThrow()).any { it.getLong("id") == id })
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // After deleting, the list reloads with one row fewer.
        loadedRows(list, count - 1)
        assertFalse(items(ManageApi.list(app, contacts).getOrThrow()).any { it.getLong("id") == id })
    }

    @Test
    fun formRequiresTheFirstFieldThenCreatesAndEditsARecord() {
        val consultancy = module("consultancy")
        val form = openForm("consultancy")
        // The consultancy form is expected to have at least two inputs, name then phone.
        val (name, phone) = inputs(form)
        form.findViewById<View>(R.id.btnSave).performClick()
        // Saving with the first field blank sets its error and leaves the form open.
        assertEquals(app.getString(R.string.form_required), name.error)

        name.setText("New Lead")
        phone.setText("01700000000")
        form.findViewById<View>(R.id.btnSave).performClick()
        // Finishing is the sign that the create request returned.
        waitUntil("create") { form.isFinishing }
        assertEquals(app.getString(R.string.form_saved), ShadowToast.getTextOfLatestToast())
        val created = items(ManageApi.list(app, consultancy).getOrThrow()).first { it.optString("name") == "New Lead" }
        assertEquals("01700000000", created.getString("phone"))

        // Opening with the created record prefills its fields, and saving sends an update that
        // keeps the same id.
        val edit = openForm("consultancy", created)
        val (editName, editPhone) = inputs(edit)
        assertEquals("01700000000", editPhone.text.toString())
        editName.setText("Renamed Lead")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil("update") { edit.isFinishing }
        val updated = items(ManageApi.list(app, consultancy).getOrThrow()).first { it.getLong("id") == created.getLong("id") }
        assertEquals("Renamed Lead", updated.getString("name"))
    }
}
