/*
 * Drives MainActivity under Robolectric as a user would: each test clicks views, answers the
 * latest AlertDialog and feeds files back through the document picker, then checks texts, toasts,
 * files in the Downloads folder and recorded SMS sends. JUnit builds a new instance for each test,
 * so every test starts from a fresh activity. The helpers idle the main looper after each click so
 * that posted work and dialogs are settled before anything is asserted. A template must be applied
 * before a CSV list, and loadPeople follows that order with the shared csv fixture.
 */
package com.example.autosmssender

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Created, started and resumed through setup; every helper below acts on this one activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so the directory is looked up on each access rather than once when the test
     * instance is built.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Always the most recently shown dialog, even after it closes, until another one opens; the
     * cast fails if that dialog is not an AppCompat AlertDialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    private val toast get() = ShadowToast.getTextOfLatestToast()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Idles after the click so that dialogs, toasts and picker launches it triggers are in place
     * before the caller inspects them.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * which is one of the DialogInterface.BUTTON_ constants, and it acts on whatever dialog is
     * latest at the time of the call.
     */
    private fun press(which: Int) = dialog.getButton(which).performClick().also { idle() }
    /**
     * The !! makes the test fail with an exception when the dialog has no view with that id.
     */
    private fun dialogText(id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none; it
     * reaches the editable text in the template dialog without knowing its id.
     */
    private fun editor(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editor(view.getChildAt(it)) }
        else -> null
    }

    /** Clicks the button, hands back a file with [content] as the picker's result and returns the picker's intent. */
    private fun pick(buttonId: Int, content: String): Intent {
        click(buttonId)
        // The click must have launched an activity for result; reading the request consumes it, so
        // the next read returns a later request or null.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The content goes into a real temporary file so that the activity can read it back
        // through a file Uri.
        val file = File.createTempFile("picked", ".txt").apply { writeText(content) }
        // Delivers RESULT_OK with the file's Uri as data, which is how the activity receives the
        // picked document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // Returned so that tests can check the action and MIME type the activity asked the picker
        // for.
        return picker.intent
    }

    /**
     * Defaults to the positive button, which applies the picked content; tests pass the negative
     * button to cancel or the neutral one to save a copy.
     */
    private fun pickAndApply(buttonId: Int, content: String, which: Int = DialogInterface.BUTTON_POSITIVE) {
        pick(buttonId, content)
        press(which)
    }

    /**
     * Three people follow the header, because the blank line after the first record is skipped
     * (progress reads 1 / 3). The quoted address keeps its comma, the second person has no number,
     * and the last two columns are filled only in some rows, so the info view lists only non-empty
     * fields.
     */
    private val csv = "성명,휴대전화번호,주소,확인,체크\n" +
            "홍길동,010-1111-2222,\"서울, 강남\",완료,\n\n" +
            "김철수,,부산,,\n" +
            "이영희,010-3333-4444,대구,,O\n"

    /**
     * The default template has a placeholder with no matching column, which full view leaves as
     * written.
     */
    private fun loadPeople(template: String = "[성명]님 [주소] [없는항목]") {
        pickAndApply(R.id.btn_select_template, template)
        pickAndApply(R.id.btn_select_csv, csv)
    }

    @Test
    fun startsFromTheLauncherOnAnAppCompatThemeWithItsViews() {
        val app = RuntimeEnvironment.getApplication()
        // Resolving the launcher intent checks that the manifest's launcher entry names
        // MainActivity, not only that the class can be started.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val started = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        assertTrue(started.supportActionBar != null)
        listOf(R.id.btn_help, R.id.btn_example, R.id.btn_select_template, R.id.btn_select_csv,
            R.id.btn_send_one, R.id.btn_skip, R.id.btn_exit).forEach { assertTrue(started.findViewById<View>(it) is Button) }
        assertTrue(started.findViewById<View>(R.id.cb_full_view) is CheckBox)
        assertTrue(started.findViewById<View>(R.id.tv_progress) is TextView)
        assertTrue(started.findViewById<View>(R.id.tv_person_info) is TextView)
        val info = started.findViewById<View>(R.id.layout_info)
        assertTrue(info is LinearLayout)
        // The person info block stays hidden until a list is loaded.
        assertEquals(View.GONE, info.visibility)
    }

    @Test
    fun manualShowsEachChapterAndGoesBack() {
        click(R.id.btn_help)
        val menu = dialog
        // Each of the five items opens a message dialog titled with its chapter number, and its
        // positive button returns to the menu, which is then the latest dialog again.
        assertEquals(5, menu.listView.adapter.count)
        val contents = (0 until 5).map { chapter ->
            shadowOf(menu.listView).performItemClick(chapter)
            idle()
            assertEquals("제${chapter + 1}단원", dialogText(androidx.appcompat.R.id.alertTitle))
            dialogText(android.R.id.message).also { press(DialogInterface.BUTTON_POSITIVE) }
        }
        assertTrue(contents[2].contains("CSV (쉼표로 분리)"))
        // All five messages differ, so no chapter repeats another chapter's text.
        assertEquals(5, contents.toSet().size)
        assertEquals(5, dialog.listView.adapter.count)

        shadowOf(dialog.listView).performItemClick(0)
        idle()
        // The negative button on a chapter closes it without reopening the menu, so the latest
        // dialog is the closed chapter.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun exampleFilesAreWrittenToDownloadsOnlyWhenAsked() {
        val txt = File(downloads, "예제_템플릿.txt")
        val csvFile = File(downloads, "예제_명단.csv")
        click(R.id.btn_example)
        // Declining the confirmation must write neither file.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(txt.exists() || csvFile.exists())

        click(R.id.btn_example)
        // Read before pressing: the message must be exactly both files' contents, as they are
        // later written.
        val preview = dialogText(android.R.id.message)
        press(DialogInterface.BUTTON_POSITIVE)
        val sampleTxt = txt.readText(Charsets.UTF_8)
        val sampleCsv = csvFile.readText(Charsets.UTF_8)
        assertTrue(sampleTxt.startsWith("안녕하세요!!! [성명]([휴대전화번호])님"))
        assertTrue(sampleCsv.startsWith("성명,휴대전화번호,참관인"))
        assertEquals("=== [TXT 템플릿 미리보기] ===\n$sampleTxt\n\n=== [CSV 명단 미리보기] ===\n$sampleCsv", preview)
        assertEquals("다운로드(Download) 폴더에 예제 파일 2개가 저장되었습니다.", toast)
    }

    @Test
    fun templateIsPickedEditedAppliedAndSaved() {
        // A cancelled template counts as not selected, so the list button still refuses and shows
        // the template-first toast.
        pickAndApply(R.id.btn_select_template, "취소된 [성명]", DialogInterface.BUTTON_NEGATIVE)
        click(R.id.btn_select_csv)
        assertEquals("먼저 템플릿(TXT) 파일을 선택해주세요.", toast)

        val picker = pick(R.id.btn_select_template, "원본 [성명]")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("text/plain", picker.type)
        // The picked text arrives in an editable field of the confirmation dialog, and the edited
        // text, not the file, is what gets applied.
        val edited = editor(dialog.window!!.decorView)!!
        assertEquals("원본 [성명]", edited.text.toString())
        edited.setText("수정 [성명]님")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("템플릿이 적용되었습니다.", toast)
        assertEquals("1. 템플릿 선택 완료", text(R.id.btn_select_template))
        pickAndApply(R.id.btn_select_csv, csv)
        // With the list loaded, full view renders the first person through the edited template.
        click(R.id.cb_full_view)
        assertEquals("수정 홍길동님", text(R.id.tv_person_info))

        pick(R.id.btn_select_template, "원본 [성명]")
        editor(dialog.window!!.decorView)!!.setText("저장 [성명]님")
        // Neutral saves the edited text to Downloads under a fixed name.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("저장 [성명]님", File(downloads, "수정된_템플릿.txt").readText())
    }

    @Test
    fun listNeedsATemplateAndKeepsTheLastValidList() {
        click(R.id.btn_select_csv)
        assertEquals("먼저 템플릿(TXT) 파일을 선택해주세요.", toast)
        // Without a template, no picker is launched at all.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        pickAndApply(R.id.btn_select_template, "[성명]")
        // The list picker accepts any MIME type, unlike the text/plain template picker.
        assertEquals("*/*", pick(R.id.btn_select_csv, csv).type)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_info).visibility)
        assertEquals("진행 상태: 1 / 3", text(R.id.tv_progress))
        assertEquals("이름: 홍길동\n전화번호: 010-1111-2222\n확인: 완료", text(R.id.tv_person_info))
        assertEquals("2. CSV 명단 선택 완료", text(R.id.btn_select_csv))

        // A header surrounded only by blank lines yields no records; neutral still saves the text
        // as written, and the previous list and position are kept.
        pickAndApply(R.id.btn_select_csv, "\n성명,휴대전화번호\n\n", DialogInterface.BUTTON_NEUTRAL)
        assertEquals("명단에 유효한 데이터가 없습니다.", toast)
        assertEquals("\n성명,휴대전화번호\n\n", File(downloads, "수정된_명단.csv").readText())
        assertEquals("진행 상태: 1 / 3", text(R.id.tv_progress))

        // A leading byte order mark must not spoil the first header name, so the first person's
        // fields show as before.
        pickAndApply(R.id.btn_select_csv, "\uFEFF$csv")
        assertEquals("이름: 홍길동\n전화번호: 010-1111-2222\n확인: 완료", text(R.id.tv_person_info))
    }

    @Test
    fun fullViewMergesThePersonIntoTheTemplate() {
        loadPeople()
        click(R.id.btn_skip)
        click(R.id.btn_skip)
        click(R.id.cb_full_view)
        // Column values replace matching placeholders, including the quoted address with its
        // comma, and the placeholder without a column stays.
        assertEquals("이영희님 대구 [없는항목]", text(R.id.tv_person_info))
        click(R.id.cb_full_view)
        // Turning full view off returns to the field list for the same person.
        assertEquals("이름: 이영희\n전화번호: 010-3333-4444\n체크: O", text(R.id.tv_person_info))
    }

    @Test
    fun sendAsksForPermissionThenSendsEachPersonAndPassesOverMissingNumbers() {
        // Registers the isms binder so that SmsManager can divide and send, and ShadowSmsManager
        // records the last multipart send.
        SmsServiceStandIn.register()
        val sms = shadowOf(SmsManager.getDefault())
        // Long enough to need more than one SMS part, so the multipart path is used.
        val template = "[성명]님, [주소]에서 열리는 행사 안내입니다. " + "자세한 내용은 첨부된 안내문을 확인해 주세요. ".repeat(4)
        loadPeople(template)
        // Without the permission, the first click only requests SEND_SMS: nothing is sent and the
        // position stays at the first person.
        click(R.id.btn_send_one)
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertEquals("진행 상태: 1 / 3", text(R.id.tv_progress))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
        click(R.id.btn_send_one)
        val sent = sms.lastSentMultipartTextMessageParams
        // The hyphens of the stored number are stripped before sending.
        assertEquals("01011112222", sent.destinationAddress)
        assertTrue(sent.parts.size > 1)
        // Joining the parts gives back the whole merged message, so the split loses nothing.
        assertEquals(template.replace("[성명]", "홍길동").replace("[주소]", "서울, 강남"), sent.parts.joinToString(""))
        assertEquals("홍길동님에게 발송했습니다.", toast)
        assertEquals("진행 상태: 2 / 3", text(R.id.tv_progress))

        // Cleared so that the next check can show that no send happened.
        sms.clearLastSentMultipartTextMessageParams()
        click(R.id.btn_send_one)
        assertEquals("전화번호가 없어 건너뜁니다.", toast)
        assertNull(sms.lastSentMultipartTextMessageParams)

        click(R.id.btn_send_one)
        assertEquals("01033334444", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // After the last person, the progress text changes and both send and skip are disabled.
        assertEquals("진행 완료", text(R.id.tv_progress))
        assertFalse(activity.findViewById<View>(R.id.btn_send_one).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.btn_skip).isEnabled)
    }

    @Test
    fun skipNamesThePersonAndShowsTheNext() {
        loadPeople()
        click(R.id.btn_skip)
        assertEquals("홍길동님을 건너뛰었습니다.", toast)
        assertEquals("진행 상태: 2 / 3", text(R.id.tv_progress))
        assertEquals("이름: 김철수\n전화번호: ", text(R.id.tv_person_info))
    }

    @Test
    fun exitFinishesTheTaskAndEndsTheProcessWithZero() {
        // A local exception type that carries the exit status, so only this trap is caught below.
        class ExitTrapped(val status: Int) : SecurityException()
        // Turns a System.exit call into an exception, while checkPermission allows everything else
        // so the runner keeps working.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw ExitTrapped(status)
        })
        val status = try {
            click(R.id.btn_exit)
            // null means the click returned without trying to exit, which fails the assertion
            // below.
            null
        } catch (e: ExitTrapped) {
            e.status
        } finally {
            // Removed in finally so that later tests run without the trap.
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
        // The activity was already finishing when exit was attempted, since the exit call threw
        // before anything after it could run.
        assertTrue(activity.isFinishing)
    }
}
