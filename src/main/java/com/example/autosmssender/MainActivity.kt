/*
 * Loads a message template and a CSV recipient list through the system document picker, lets the
 * user edit each one in a dialog, then walks the list one person at a time, filling the bracketed
 * placeholders and sending the result as SMS. A template must be applied before the CSV button
 * opens the picker. The parsed rows live in personList as header-to-cell maps, and currentIndex
 * points at the person on screen. Send and skip both advance currentIndex and then call
 * updateUiForCurrentPerson, which renders that person or the finished state. Help dialogs, the
 * example preview and file saving are separate paths; the example files and edited copies are all
 * written to the public Downloads folder.
 */
package com.example.autosmssender

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.telephony.SmsManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class MainActivity : AppCompatActivity() {

    private lateinit var btnHelp: Button
    private lateinit var btnExample: Button
    private lateinit var btnSelectTemplate: Button
    private lateinit var btnSelectCsv: Button
    private lateinit var cbFullView: CheckBox
    private lateinit var layoutInfo: LinearLayout
    private lateinit var tvProgress: TextView
    private lateinit var tvPersonInfo: TextView
    private lateinit var btnSendOne: Button
    private lateinit var btnSkip: Button
    private lateinit var btnExit: Button

    /**
     * An empty value means no template has been applied yet, and the CSV button checks for that.
     * Only the template editor's two apply buttons set it.
     */
    private var templateText: String = ""
    /**
     * Replaced together with personList, and only when a parse yields at least one data row.
     */
    private var csvHeaders: List<String> = listOf()
    /**
     * Each map links a header name to that row's cell. A row shorter than the header has no keys
     * for its missing trailing columns.
     */
    private val personList = mutableListOf<Map<String, String>>()
    /**
     * Index of the person on screen. It equals personList.size once every row has been sent or
     * skipped, and it is reset to 0 whenever a new list is applied.
     */
    private var currentIndex = 0
    /**
     * Request code passed to requestPermissions for the SEND_SMS prompt.
     */
    private val SMS_PERMISSION_CODE = 100

    /**
     * Every bracketed name in this sample matches a header in sampleCsvContent, so the two
     * generated example files work together unchanged.
     */
    private val sampleTxtContent = """
안녕하세요!!! [성명]([휴대전화번호])님 
[보내는사람]입니다.
[성명]님께서 이번 [참관인]으로 참여하게 되어서 알려 드립니다.
일자 : [참관일자]
시간 : [비고]
투표소명 : [사전투표소명] 
설치장소 : [설치장소(건물명)]
소재지    : [소재지]

이 문자를 받으시면 내용 복사하여 답신 부탁드립니다.
    """.trimIndent()

    /**
     * One header row and one data row. Its last two columns are the 확인 and 체크 keys that the
     * summary view shows.
     */
    private val sampleCsvContent = "성명,휴대전화번호,참관인,참관일자,비고,사전투표소명,설치장소(건물명),소재지,확인,체크\n" +
            "홍길동,010-0000-0000,제9회 지방선거 사전투표 참관인,05월 29일,오전 5시30분 - 12시 0분,신사동사전투표소,신사동주민센터(4층 회의실),강남구 압구정로 128 (신사동),완료,O"

    /**
     * A cancelled picker, or a result that carries no URI, does nothing and leaves the current
     * template in place.
     */
    private val templatePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri -> openTemplateEditor(uri) }
        }
    }

    /**
     * Same handling as the template picker, but the chosen file goes to the CSV editor.
     */
    private val csvPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri -> openCsvEditor(uri) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnHelp = findViewById(R.id.btn_help)
        btnExample = findViewById(R.id.btn_example)
        btnSelectTemplate = findViewById(R.id.btn_select_template)
        btnSelectCsv = findViewById(R.id.btn_select_csv)
        btnSendOne = findViewById(R.id.btn_send_one)
        btnSkip = findViewById(R.id.btn_skip)
        btnExit = findViewById(R.id.btn_exit)
        cbFullView = findViewById(R.id.cb_full_view)
        layoutInfo = findViewById(R.id.layout_info)
        tvProgress = findViewById(R.id.tv_progress)
        tvPersonInfo = findViewById(R.id.tv_person_info)

        btnHelp.setOnClickListener { showHelpMenu() }
        btnExample.setOnClickListener { showExamplePreview() }

        // 템플릿(TXT) 파일 선택 후 편집창 표시
        btnSelectTemplate.setOnClickListener {
            // ACTION_OPEN_DOCUMENT returns a content URI, which openTemplateEditor reads through
            // contentResolver rather than as a file path.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "text/plain"
            }
            templatePickerLauncher.launch(intent)
        }

        // 명단(CSV) 파일 선택 후 편집창 표시 (템플릿이 먼저 필요)
        btnSelectCsv.setOnClickListener {
            // Enforces the order template first, then list, by refusing to open the picker while
            // no template is applied.
            if (templateText.isEmpty()) {
                Toast.makeText(this, "먼저 템플릿(TXT) 파일을 선택해주세요.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*" // CSV 파일 형식 폭넓게 수용
            }
            csvPickerLauncher.launch(intent)
        }

        // Changing the checkbox only redraws the current person and never moves currentIndex.
        cbFullView.setOnCheckedChangeListener { _, _ ->
            updateUiForCurrentPerson()
        }

        btnSendOne.setOnClickListener {
            checkPermissionAndSend()
        }

        btnSkip.setOnClickListener {
            // Past the end of the list nothing happens. updateUiForCurrentPerson has already
            // disabled this button in that state.
            if (currentIndex < personList.size) {
                val skipName = personList[currentIndex]["성명"]
                Toast.makeText(this, "${skipName}님을 건너뛰었습니다.", Toast.LENGTH_SHORT).show()
                currentIndex++
                updateUiForCurrentPerson()
            }
        }

        btnExit.setOnClickListener {
            // finishAffinity closes this task's activities, and the process then exits.
            finishAffinity()
            System.exit(0)
        }
    }

    // ==========================================================================
    // 매뉴얼 및 예제 지원 기능
    // ==========================================================================
    private fun showHelpMenu() {
        // The position of each entry is the index that setItems passes to showHelpDetail.
        val menuItems = arrayOf(
            "1. 앱 소개 및 통신사 발송 제한 해제",
            "2. 내용 템플릿(TXT) 작성 및 활용법",
            "3. 명단 파일(CSV) 수정 및 주의사항",
            "4. 실전! 문자 일괄 발송하기 (순서)",
            "5. 자주 묻는 질문(FAQ) 및 주의사항"
        )

        AlertDialog.Builder(this)
            .setTitle("📖 사용자 매뉴얼")
            .setItems(menuItems) { _, which -> showHelpDetail(which) }
            .setPositiveButton("닫기", null)
            .show()
    }

    /**
     * index comes from the five-item menu, so it is 0 to 4, which matches the length of both
     * arrays below.
     */
    private fun showHelpDetail(index: Int) {
        val title = arrayOf("제1단원", "제2단원", "제3단원", "제4단원", "제5단원")[index]
        val content = arrayOf(
            """
이 앱은 엑셀 명단(CSV)과 문자 양식(TXT)을 불러와 맞춤형 문자를 자동 발송하는 도구입니다.

[필수 준비사항]
개인 스마트폰은 하루 문자 발송이 500건으로 제한됩니다. 다량 발송 시 통신사(SKT 등) 고객센터에 '문자메시지 발송량 제한 해제 신청서'를 제출해야 합니다.
- 영리 목적 광고 전송 불가
- 불법 스팸 및 선거법 위반 동보통신 금지
- 월 10회 이상 1일 200건 초과 발송 시 요금 부과 주의
            """.trimIndent(),

            """
[대괄호] 맞추기가 핵심입니다!
문자 내용 중 사람마다 달라지는 부분은 반드시 [대괄호]로 묶고, 그 안의 단어는 CSV 파일의 첫 번째 줄(헤더)과 띄어쓰기까지 똑같아야 합니다.

앱 상단의 [예제 파일 생성]을 통해 만들어진 '예제_템플릿.txt'를 스마트폰 문서 편집기 앱으로 열어 본인 목적에 맞게 수정하여 사용하세요.
            """.trimIndent(),

            """
명단 파일은 앱에서 읽기 쉬운 범용 데이터 형식(CSV)입니다.

- 첫 번째 줄: 성명, 전화번호 등 데이터 이름 표기 (템플릿 [단어]와 일치 필수)
- 두 번째 줄부터: 발송 대상 정보 입력
- 특수 항목: 첫 줄 끝에 '확인' 또는 '체크' 열을 만들면 발송 전 특이사항 점검이 가능합니다.

반드시 'CSV (쉼표로 분리)' 형식으로 저장해야 합니다.
            """.trimIndent(),

            """
1. 내용 템플릿(TXT) 선택하기 버튼을 눌러 양식 파일을 부릅니다.
2. 명단(CSV) 파일 선택하기 버튼으로 명단을 부릅니다.
3. 화면 중앙 정보창에서 대상자 이름, 번호, 체크 항목을 확인합니다. (축약보기/전체보기 전환 가능)
4. [발송하기]를 누르면 전송되고 다음 사람으로 넘어갑니다.
5. 보내고 싶지 않다면 [건너뛰기]를 누릅니다.
            """.trimIndent(),

            """
Q. 문자가 차단됩니다.
A. 통신사 1일 발송량 제한(500건) 해제 신청을 하셨는지 확인하세요.

Q. [성명] 글자가 안 바뀝니다.
A. CSV 첫 줄 단어와 템플릿 [단어]가 똑같은지 확인하세요.

Q. 글자가 깨집니다.
A. CSV 저장 시 'CSV UTF-8' 형식으로 저장해 주세요.

[주의] 무단 스팸이나 불법 선거정보 전송 등 법적 책임은 발송자에게 있습니다.
            """.trimIndent()
        )[index]

        // "뒤로" reopens the menu, so the user moves between help dialogs without going back to the
        // main screen.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton("뒤로") { _, _ -> showHelpMenu() }
            .setNegativeButton("닫기", null)
            .show()
    }

    private fun showExamplePreview() {
        val previewMsg = "=== [TXT 템플릿 미리보기] ===\n$sampleTxtContent\n\n" +
                "=== [CSV 명단 미리보기] ===\n$sampleCsvContent"

        AlertDialog.Builder(this)
            .setTitle("예제 파일 내용 확인")
            .setMessage(previewMsg)
            .setPositiveButton("스마트폰에 파일 생성") { _, _ ->
                createExampleFiles()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * Writes both samples as UTF-8 into Downloads and overwrites any existing files with the same
     * names. Any exception is caught and its message is shown in a toast.
     */
    private fun createExampleFiles() {
        try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdirs is ignored. If the folder still cannot be used, the failure
            // shows up as an exception from writeText.
            if (!downloadsDir.exists()) downloadsDir.mkdirs()

            val txtFile = File(downloadsDir, "예제_템플릿.txt")
            txtFile.writeText(sampleTxtContent, Charsets.UTF_8)

            val csvFile = File(downloadsDir, "예제_명단.csv")
            csvFile.writeText(sampleCsvContent, Charsets.UTF_8)

            Toast.makeText(this, "다운로드(Download) 폴더에 예제 파일 2개가 저장되었습니다.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "파일 생성 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves to the same Downloads folder under a fixed name, so each save overwrites the previous
     * edited copy.
     */
    private fun saveEditedFile(fileName: String, content: String) {
        try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) downloadsDir.mkdirs()
            val file = File(downloadsDir, fileName)
            file.writeText(content, Charsets.UTF_8)
            Toast.makeText(this, "다운로드 폴더에 [$fileName]로 저장되었습니다.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "저장 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the whole document as UTF-8 before showing the editor. A read failure returns early
     * and leaves templateText unchanged.
     */
    private fun openTemplateEditor(uri: Uri) {
        var rawText = ""
        try {
            // If openInputStream returns null, rawText stays empty and the editor opens blank.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                rawText = BufferedReader(InputStreamReader(inputStream, "UTF-8")).readText()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "텍스트 파일 읽기 오류", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // 여러 줄 입력이 가능한 편집창
            val editText = EditText(this).apply {
                setText(rawText)
                setPadding(50, 30, 50, 30)
                textSize = 15f
                // Together with the multi-line input type, no horizontal scrolling and unlimited
                // lines, this makes long template lines wrap inside the dialog.
                gravity = Gravity.TOP or Gravity.START
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setHorizontallyScrolling(false)
                maxLines = Integer.MAX_VALUE
            }

            // The ScrollView lets a long template scroll within the dialog's limited height.
            val scrollView = ScrollView(this).apply {
                addView(editText)
            }

            // Only the positive and neutral buttons change templateText. Cancel keeps the
            // previously applied template.
            AlertDialog.Builder(this)
                .setTitle("📝 템플릿 확인 및 직접 수정")
                .setView(scrollView)
                .setPositiveButton("수정 적용하기") { _, _ ->
                    templateText = editText.text.toString()
                    Toast.makeText(this, "템플릿이 적용되었습니다.", Toast.LENGTH_SHORT).show()
                    btnSelectTemplate.text = "1. 템플릿 선택 완료"
                }
                .setNeutralButton("저장 후 적용") { _, _ ->
                    templateText = editText.text.toString()
                    // The template has already been applied before this save, so it stays in use
                    // even if writing the file fails.
                    saveEditedFile("수정된_템플릿.txt", templateText)
                    btnSelectTemplate.text = "1. 템플릿 선택 완료"
                }
                .setNegativeButton("취소", null)
                .show()
        } catch (e: Exception) {
            Toast.makeText(this, "텍스트 파일 읽기 오류", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Follows the same read, edit and apply flow as openTemplateEditor. Here, though, applying
     * hands the text to parseCsvString instead of storing it directly.
     */
    private fun openCsvEditor(uri: Uri) {
        var rawCsvText = ""
        try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                rawCsvText = BufferedReader(InputStreamReader(inputStream, "UTF-8")).readText()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "CSV 파일 열기 오류", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // 여러 줄 입력이 가능한 편집창
            val editText = EditText(this).apply {
                setText(rawCsvText)
                setPadding(50, 30, 50, 30)
                textSize = 14f
                gravity = Gravity.TOP or Gravity.START
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setHorizontallyScrolling(false)
                maxLines = Integer.MAX_VALUE
            }

            val scrollView = ScrollView(this).apply {
                addView(editText)
            }

            AlertDialog.Builder(this)
                .setTitle("📝 명단(CSV) 확인 및 직접 수정")
                .setView(scrollView)
                .setPositiveButton("수정 적용하기") { _, _ ->
                    val editedCsv = editText.text.toString()
                    parseCsvString(editedCsv)
                }
                .setNeutralButton("저장 후 적용") { _, _ ->
                    val editedCsv = editText.text.toString()
                    // The parse runs whether or not the save succeeded.
                    saveEditedFile("수정된_명단.csv", editedCsv)
                    parseCsvString(editedCsv)
                }
                .setNegativeButton("취소", null)
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "CSV 파일 열기 오류", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the result in local variables first. Input with no data rows therefore leaves the
     * current list, headers and position untouched.
     */
    private fun parseCsvString(csvText: String) {
        val tempPersonList = mutableListOf<Map<String, String>>()
        var tempCsvHeaders = listOf<String>()

        // Blank lines are dropped, so the header is the first non-blank line and blank lines never
        // count as people.
        val lines = csvText.lines().filter { it.isNotBlank() }
        if (lines.isNotEmpty()) {
            tempCsvHeaders = lines[0].removePrefix("\uFEFF").split(",").map { it.replace("\"", "").trim() }

            for (i in 1 until lines.size) {
                val line = lines[i]
                // 따옴표 밖의 쉼표로만 분리
                val tokens = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)".toRegex()).map { it.replace("\"", "") }
                val personDataMap = mutableMapOf<String, String>()
                // Tokens beyond the header's length are ignored. Missing trailing cells simply
                // produce no key.
                for (j in tempCsvHeaders.indices) {
                    if (j < tokens.size) personDataMap[tempCsvHeaders[j]] = tokens[j]
                }
                if (personDataMap.isNotEmpty()) tempPersonList.add(personDataMap)
            }
        }

        if (tempPersonList.isNotEmpty()) {
            personList.clear()
            personList.addAll(tempPersonList)
            csvHeaders = tempCsvHeaders
            // A newly applied list always starts again at the first person.
            currentIndex = 0

            layoutInfo.visibility = View.VISIBLE
            btnSelectCsv.text = "2. CSV 명단 선택 완료"
            updateUiForCurrentPerson()
            Toast.makeText(this, "수정된 명단 데이터가 적용되었습니다.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "명단에 유효한 데이터가 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows either the current person or the finished state, and enables the send and skip buttons
     * only while a person remains.
     */
    private fun updateUiForCurrentPerson() {
        if (currentIndex < personList.size) {
            val person = personList[currentIndex]
            // The count shown is 1-based. With currentIndex 0 and three rows, the text reads "1 /
            // 3".
            tvProgress.text = "진행 상태: ${currentIndex + 1} / ${personList.size}"

            if (cbFullView.isChecked) {
                // Full view previews exactly the text that sendSmsAndMoveToNext would send for
                // this person.
                tvPersonInfo.text = getFinalMessage(person)
            } else {
                val name = person["성명"] ?: "이름없음"
                val phone = person["휴대전화번호"] ?: "번호없음"
                var infoDisplay = "이름: $name\n전화번호: $phone"

                // The 확인 and 체크 lines are added only when that column exists and the cell is not
                // blank.
                person["확인"]?.takeIf { it.isNotBlank() }?.let { infoDisplay += "\n확인: $it" }
                person["체크"]?.takeIf { it.isNotBlank() }?.let { infoDisplay += "\n체크: $it" }

                tvPersonInfo.text = infoDisplay
            }

            btnSendOne.isEnabled = true
            btnSkip.isEnabled = true
        } else {
            tvProgress.text = "진행 완료"
            tvPersonInfo.text = "모든 명단 확인이 끝났습니다."
            btnSendOne.isEnabled = false
            btnSkip.isEnabled = false
        }
    }

    /**
     * Replaces each "[header]" with its cell by plain string replacement, in the map's insertion
     * order, which follows the header order. For example, template "[A]님" with {A=Kim} gives
     * "Kim님". Placeholders with no matching header stay as written. A cell value that contains a
     * later header's placeholder gets replaced too.
     */
    private fun getFinalMessage(personData: Map<String, String>): String {
        var finalMessage = templateText
        for ((key, value) in personData) {
            // Empty keys are skipped, so a literal "[]" in the template is never replaced.
            if (key.isNotEmpty()) finalMessage = finalMessage.replace("[$key]", value)
        }
        return finalMessage
    }

    private fun checkPermissionAndSend() {
        // When permission is missing, this call only shows the request and sends nothing. Sending
        // happens on a later press once the permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            sendSmsAndMoveToNext()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), SMS_PERMISSION_CODE)
        }
    }

    private fun sendSmsAndMoveToNext() {
        // Does nothing once the list is finished.
        if (currentIndex >= personList.size) return
        val personData = personList[currentIndex]
        val finalMessage = getFinalMessage(personData)
        // Only hyphens are removed, so "010-0000-0000" becomes "01000000000". Spaces or other
        // characters are kept. A missing column gives an empty string.
        val phoneNumber = personData["휴대전화번호"]?.replace("-", "") ?: ""

        // A row without a number advances exactly like a skip.
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "전화번호가 없어 건너뜁니다.", Toast.LENGTH_SHORT).show()
            currentIndex++
            updateUiForCurrentPerson()
            return
        }

        try {
            val smsManager: SmsManager = SmsManager.getDefault()
            // divideMessage splits text that is too long for one SMS into parts, and
            // sendMultipartTextMessage sends them as one multipart message. With null sent and
            // delivery intents, the toast only means the call returned without throwing.
            val parts = smsManager.divideMessage(finalMessage)
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
            Toast.makeText(this, "${personData["성명"]}님에게 발송했습니다.", Toast.LENGTH_SHORT).show()
            // The index moves on only after the send call returns. On an exception it stays put,
            // so the same person can be retried or skipped.
            currentIndex++
            updateUiForCurrentPerson()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "발송 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
