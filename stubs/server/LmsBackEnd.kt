// Stand-in for the learning platform's back end (a Handler of StandInServer): region lookup, domain
// settings, sign-in with two-step codes, messages, profile, offline modules, assets, captions, calendar
// sessions, video progress, assessments, the SCORM player's calls and the web screens' pages. Its state
// lives in memory, seeded with one demo domain; every answer is worked out from that state and the request.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.random.Random

class LmsBackEnd(private val url: String) : Handler {

    class Org(val id: String, val name: String, val domain: String, val region: String, val navbarColor: String)

    class User(val id: Int, val org: Org, var password: String, val instructor: Boolean, val twoStepMethod: Int, val frequency: Int,
               vararg fields: Pair<String, Any?>) {
        /** The profile under the names GetUserProfile answers with. */
        val profile = mutableMapOf<String, Any?>("Id" to id.toString(), "AccessLevelId" to (if (instructor) 3 else 1),
            "AccessLevel" to (if (instructor) "Instructor" else "Learner"), "Active" to true, "DisableMessages" to false,
            "TimeZone" to "UTC", "Culture" to "en-US", "EnableTextNotification" to false, "SkipFirstLogin" to true,
            *EDITABLE_FIELDS.map { it to "" }.toTypedArray(), *fields)
        val customFields = mutableListOf<MutableMap<String, Any?>>()
        var authenticatorKey: String? = null
        var authenticatorSetUp = false
        var avatar: Pair<String, ByteArray>? = null
        fun field(name: String) = profile[name]?.toString().orEmpty()
        val userName get() = field("UserName")
        val fullName get() = "${field("FirstName")} ${field("LastName")}"
    }

    class Message(val id: Int, val sender: User, val recipients: List<User>, val body: String, val sent: String) {
        val readBy = mutableSetOf(sender.id)
    }

    class Thread(val id: Int, val subject: String) {
        val messages = mutableListOf<Message>()
        val deletedFor = mutableSetOf<Int>()
        fun involves(user: User) = messages.any { it.sender == user || user in it.recipients }
    }

    class Folder(val id: Int, val owner: User, val name: String) {
        val threads = mutableSetOf<Int>()
    }

    class Module(val id: String, val courseId: String, val courseName: String, val name: String, val type: String,
                 val description: String, val author: User, val media: ByteArray = ByteArray(0))

    class Caption(val id: Int, val module: Module, val language: String, val label: String, val text: String)

    class Asset(val id: String, val title: String, val fileName: String, val mimeType: String, val bytes: ByteArray, val archiveZone: String = "UTC")

    class Session(val id: Int, val module: Module, val name: String, val instructor: User, val location: String,
                  val details: String, val days: List<Pair<Instant, Instant>>)

    private val gson = Gson()
    private val random = SecureRandom()
    private val orgs = mutableListOf<Org>()
    private val users = mutableListOf<User>()
    private val sessionsByToken = mutableMapOf<String, User>()
    /** Two-step attempts by their token: the user and the code sent (none for an authenticator app). */
    private val pendingCodes = mutableMapOf<String, Pair<User, String?>>()
    /** What the platform would e-mail or text: codes and domain lists. */
    val outbox = mutableListOf<String>()
    private val threads = mutableListOf<Thread>()
    private val folders = mutableListOf<Folder>()
    private val modules = mutableListOf<Module>()
    private val captions = mutableListOf<Caption>()
    private val assets = mutableListOf<Asset>()
    private val sessions = mutableListOf<Session>()
    val videoProgress = mutableMapOf<Pair<Int, String>, Pair<Int, Int>>()
    val assessments = mutableListOf<Map<String, String>>()
    val scormResults = mutableMapOf<String, String>()
    private var nextId = 1000

    init {
        val demo = Org("1001", "Demo Learning", "demo", "US", "#1F6FB2").also { orgs += it }
        val learner = User(1, demo, "learn123", false, 0, 0, "UserName" to "learner", "Email" to "learner@demo.lms.example",
            "FirstName" to "Lena", "LastName" to "Learner", "PhoneMobile" to "+15550100", "CompanyName" to "Demo Learning")
        val instructor = User(2, demo, "teach123", true, 0, 0, "UserName" to "instructor", "Email" to "instructor@demo.lms.example",
            "FirstName" to "Ivan", "LastName" to "Instructor")
        users += listOf(learner, instructor,
            User(3, demo, "secure123", false, 1, 30, "UserName" to "secure", "Email" to "secure@demo.lms.example",
                "FirstName" to "Sam", "LastName" to "Secure"),
            User(4, demo, "auth123", false, 3, 30, "UserName" to "authapp", "Email" to "authapp@demo.lms.example",
                "FirstName" to "Alex", "LastName" to "App"),
            User(5, demo, "text123", false, 2, 30, "UserName" to "texter", "Email" to "texter@demo.lms.example",
                "FirstName" to "Tess", "LastName" to "Text"))
        learner.customFields += mutableMapOf<String, Any?>("Label" to "Department", "Value" to "Sales", "IsRequired" to true, "LabelKey" to 1)
        learner.customFields += mutableMapOf<String, Any?>("Label" to "Employee number", "Value" to "", "IsRequired" to false, "LabelKey" to 2)
        send(instructor, listOf(learner), "Welcome", "Welcome to Safety Basics. Start with the intro video.")
        folders += Folder(newId(), learner, "Archive")
        val video = Module("501", "301", "Safety Basics", "Intro video", "Video", "Why safety matters", instructor, Random(501).nextBytes(256 * 1024))
        val scorm = Module("502", "301", "Safety Basics", "Fire drill", "Scorm", "An interactive fire drill", instructor)
        val workshop = Module("503", "301", "Safety Basics", "Safety workshop", "Session", "Hands-on practice", instructor)
        modules += listOf(video, scorm, workshop)
        captions += Caption(newId(), video, "en", "English", "WEBVTT\n\n00:00:00.000 --> 00:00:04.000\nWelcome to Safety Basics.\n")
        captions += Caption(newId(), video, "de", "Deutsch", "WEBVTT\n\n00:00:00.000 --> 00:00:04.000\nWillkommen bei Safety Basics.\n")
        assets += Asset("701", "Safety checklist", "checklist.pdf", "application/pdf", Random(701).nextBytes(40 * 1024), "Asia/Kolkata")
        assets += Asset("702", "Extinguisher demo", "extinguisher.mp4", "video/mp4", Random(702).nextBytes(64 * 1024))
        val start = Instant.now().truncatedTo(ChronoUnit.DAYS).plus(7, ChronoUnit.DAYS).plus(9, ChronoUnit.HOURS)
        sessions += Session(newId(), workshop, "Safety workshop", instructor, "Room 4", "Bring safety shoes",
            listOf(start to start.plus(3, ChronoUnit.HOURS), start.plus(1, ChronoUnit.DAYS) to start.plus(27, ChronoUnit.HOURS)))
    }

    /** The bytes a module's media URL serves (tests compare downloads against them). */
    fun media(moduleId: String): ByteArray = modules.first { it.id == moduleId }.media

    override fun handle(request: Request): Reply? = synchronized(this) {
        val path = request.path
        when {
            path == "/v2/organisation/GetDomainRegion" -> region(request)
            path.startsWith("/v2/mobile/") -> api(path.removePrefix("/v2/mobile/"), request)
            path.startsWith("/media/") -> media(path.removePrefix("/media/").split('/'), request)
            path.endsWith(".aspx") && orgs.any { path.startsWith("/${it.domain}/") } -> player(path.substringAfterLast('/'), request)
            orgs.any { path.startsWith("/${it.domain}/") } -> PAGES[path.substringAfter('/').substringAfter('/')]
                ?.let { Reply(200, "<html><body><h1>$it</h1></body></html>\n".toByteArray(), "text/html; charset=utf-8") }
            else -> null
        }
    }

    // Routing: each endpoint with its method; the signed-in ones get the caller's user.

    private val open: Map<String, Pair<String, (Request) -> Reply>> = mapOf(
        "SearchDomains" to ("POST" to ::searchDomains),
        "GetDomainSettings" to ("POST" to ::domainSettings),
        "login" to ("POST" to ::login))

    private val signedIn: Map<String, Pair<String, (User, Request) -> Reply>> = mapOf(
        "VerifyAccesstoken" to ("GET" to { _, _ -> json(mapOf("ValidSession" to true)) }),
        "GetTwoFactorAuthentication" to ("GET" to ::twoStepSettings),
        "SendVerificationCode" to ("POST" to ::sendCode),
        "VerifyTwoFactorAuthentication" to ("POST" to ::verifyCode),
        "LogOut" to ("POST" to ::logOut),
        "GetMessageCount" to ("GET" to ::messageCount),
        "GetMessageFolders" to ("GET" to ::messageFolders),
        "GetMessages" to ("GET" to ::messages),
        "GetMessageRecipients" to ("GET" to ::recipients),
        "GetMessageThread" to ("GET" to ::thread),
        "SendUserMessage" to ("POST" to ::sendMessage),
        "ReplyUserMessage" to ("POST" to ::reply),
        "CreateMessageFolder" to ("GET" to ::createFolder),
        "DeleteMessageFolder" to ("GET" to ::deleteFolder),
        "MoveMessageFolder" to ("GET" to ::moveToFolder),
        "DeleteMessage" to ("GET" to ::deleteThreads),
        "GetUserProfile" to ("GET" to ::profile),
        "SetUserProfile" to ("POST" to ::setProfile),
        "GetTimeZones" to ("GET" to { _, _ -> json(timeZones()) }),
        "UploadAvatar" to ("POST" to ::uploadAvatar),
        "GetAvatar" to ("GET" to { user, _ -> user.avatar?.let { Reply(200, it.second, it.first) } ?: message("No avatar", 404) }),
        "GetOfflineModule" to ("GET" to ::offlineModule),
        "GetOfflineCaptions" to ("GET" to ::offlineCaptions),
        "GetAsset" to ("GET" to ::asset),
        "GetSessionCalendar" to ("GET" to ::calendar),
        "OfflineVideoProgress" to ("POST" to ::saveProgress),
        "VideoAssessmentMarking" to ("POST" to ::markAssessment))

    private fun api(name: String, request: Request): Reply? {
        open[name]?.let { (method, answer) -> return if (request.method == method) answer(request) else message("Method not allowed", 405) }
        val (method, answer) = signedIn[name] ?: return null
        if (request.method != method) return message("Method not allowed", 405)
        return answer(userOf(request) ?: return message("invalid_token"), request)
    }

    /** The user of the Authorization token (bare or after "OAuth2 "), in the organisation named. */
    private fun userOf(request: Request): User? {
        val token = request.header("Authorization")?.removePrefix("OAuth2 ")?.trim() ?: return null
        return sessionsByToken[token]?.takeIf { it.org.id == request.header("organisationId") }
    }

    // Domains

    private fun region(request: Request): Reply {
        val org = orgs.firstOrNull { it.domain.equals(request.query["Domain"], ignoreCase = true) }
        return json(mapOf("Region" to org?.region.orEmpty(), "BaseURL" to if (org == null) "" else url))
    }

    private fun domainSettings(request: Request): Reply {
        val org = orgs.firstOrNull { it.domain.equals(request.header("Domain"), ignoreCase = true) }
            ?: return message("Domain not found")
        return json(mapOf("OrgId" to org.id, "OrgName" to org.name, "Domain" to org.domain, "CustomDomain" to false,
            "LogoURL" to "${url}media/logo/${org.domain}", "NavLogoURL" to "${url}media/logo/${org.domain}",
            "LoginBackground" to "#FFFFFF", "NavbarColor" to org.navbarColor, "Message" to "", "LastUpdated" to date(Instant.EPOCH),
            "Region" to org.region, "BaseAPI" to url, "BaseURL" to "$url${org.domain}/", "EnableOfflineScorm" to true,
            "DisableUserProfile" to false))
    }

    private fun searchDomains(request: Request): Reply {
        val email = request.header("Email").orEmpty()
        val found = users.filter { it.field("Email").equals(email, ignoreCase = true) }.map { it.org }.distinct()
        if (found.isNotEmpty()) outbox += "To $email: your domains are ${found.joinToString { it.domain }}"
        return json(mapOf("UserName" to email, "LoginStatus" to found.isNotEmpty(), "MultiOrg" to (found.size > 1),
            "OrganisationList" to found.map { it.domain }, "organisationId" to found.firstOrNull()?.id,
            "Message" to if (found.isEmpty()) "No domain found for this e-mail" else "We have e-mailed you your domains"))
    }

    // Sign-in

    private fun login(request: Request): Reply {
        val name = request.header("Email").orEmpty()
        val user = users.firstOrNull { it.org.id == request.header("organisationId") &&
                (it.userName.equals(name, ignoreCase = true) || it.field("Email").equals(name, ignoreCase = true)) }
        if (user == null || user.password != request.header("Password")) return message("Invalid username or password")
        val token = UUID.randomUUID().toString()
        sessionsByToken[token] = user
        user.profile["LastLogin"] = date(Instant.now())
        return json(mapOf("Email" to user.field("Email"), "AccessToken" to token, "RefreshToken" to UUID.randomUUID().toString(),
            "Device" to "Android", "Message" to "Login successful", "OrganisationList" to listOf(user.org.domain),
            "IsInstructor" to user.instructor, "IsFirstLogin" to false, "Culture" to user.field("Culture")))
    }

    private fun twoStepSettings(user: User, request: Request) = json(mapOf("Enabled" to (user.twoStepMethod != 0),
        "Method" to user.twoStepMethod, "Challenge" to (user.twoStepMethod != 0), "Frequency" to user.frequency))

    /** Methods 1 and 2 send a code by e-mail or text; 3 is an authenticator app, set up with the key returned. */
    private fun sendCode(user: User, request: Request): Reply {
        if (user.twoStepMethod == 0) return message("Two-step verification is not enabled")
        if (user.twoStepMethod == 2 && user.field("PhoneMobile").isEmpty()) return message("Invalid phone number")
        val token = UUID.randomUUID().toString()
        val answer = mutableMapOf<String, Any?>("Email" to user.field("Email"), "Token" to token,
            "MobilePhone" to user.field("PhoneMobile"), "IsGoogleAuthenticated" to user.authenticatorSetUp)
        if (user.twoStepMethod == 3) {
            val key = user.authenticatorKey ?: (1..16).map { BASE32[random.nextInt(32)] }.joinToString("").also { user.authenticatorKey = it }
            pendingCodes[token] = user to null
            answer += mapOf("Key" to key, "SetupCode" to key.chunked(4).joinToString(" "),
                "BarcodeImageUrl" to "${url}media/qr/${user.id}",
                "Message" to "Enter the code from your authenticator app")
        } else {
            val code = "%06d".format(random.nextInt(1_000_000))
            pendingCodes[token] = user to code
            outbox += "To ${if (user.twoStepMethod == 2) user.field("PhoneMobile") else user.field("Email")}: your code is $code"
            println("Stand-in server: two-step code for ${user.userName} is $code")
            answer["Message"] = "Verification code sent"
        }
        return json(answer)
    }

    private fun verifyCode(user: User, request: Request): Reply {
        val token = request.header("Token").orEmpty()
        val (owner, code) = pendingCodes[token] ?: return message("Invalid Code")
        val given = request.header("Code").orEmpty().trim()
        val key = request.header("Key")
        val valid = owner == user && if (key == null) code != null && given == code
            else key == user.authenticatorKey && (-1..1).any { totp(key, Instant.now().epochSecond / 30 + it) == given }
        if (!valid) return message("Invalid Code")
        pendingCodes.remove(token)
        if (key != null) user.authenticatorSetUp = true
        return json(mapOf("Message" to "Valid Code", "Email" to user.field("Email"), "Token" to token,
            "IsInstructor" to user.instructor, "IsGoogleAuthenticated" to user.authenticatorSetUp, "Culture" to user.field("Culture")))
    }

    private fun logOut(user: User, request: Request): Reply {
        val token = body(request)?.get("access_token")?.asString
        if (token == null || sessionsByToken[token] != user) return message("Log out Failed")
        sessionsByToken.remove(token)
        return json(mapOf("Message" to "Logged out", "LogoutUrl" to "$url${user.org.domain}/account/logout"))
    }

    // Messages

    private fun send(from: User, to: List<User>, subject: String, body: String) {
        val thread = Thread(newId(), subject).also { threads += it }
        thread.messages += Message(newId(), from, to, body, date(Instant.now()))
    }

    private fun visible(user: User) = threads.filter { it.involves(user) && user.id !in it.deletedFor }

    private fun inbox(user: User) = visible(user).filter { thread -> thread.messages.any { user in it.recipients } }

    private fun messageCount(user: User, request: Request) =
        message(inbox(user).count { thread -> thread.messages.any { user.id !in it.readBy } }.toString())

    private fun messageFolders(user: User, request: Request) = json(folders.filter { it.owner == user }.map { folder ->
        mapOf("Id" to folder.id, "TagName" to folder.name, "ThreadCount" to visible(user).count { it.id in folder.threads })
    })

    /** Without search: the inbox. search is "Sent", one of the user's folders, or text to look for in the inbox. */
    private fun messages(user: User, request: Request): Reply {
        val search = request.query["search"]
        val folder = folders.firstOrNull { it.owner == user && it.name == search }
        val found = when {
            search == null -> inbox(user)
            search == "Sent" -> visible(user).filter { thread -> thread.messages.any { it.sender == user } }
            folder != null -> visible(user).filter { it.id in folder.threads }
            else -> inbox(user).filter { thread ->
                thread.subject.contains(search, true) || thread.messages.any { it.body.contains(search, true) }
            }
        }
        val start = request.query["start"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 20
        return json(found.sortedByDescending { it.messages.last().id }.drop(start).take(limit).map { thread ->
            val tags = folders.filter { it.owner == user && thread.id in it.threads }.map { it.name }
            mapOf("Id" to thread.id, "Subject" to thread.subject, "Messages" to thread.messages.map { it.body },
                "LatestMessageDate" to thread.messages.last().sent, "MessageCount" to thread.messages.size,
                "SentBy" to thread.messages.last().sender.fullName, "IsRead" to thread.messages.all { user.id in it.readBy },
                "Tags" to tags.joinToString(","), "TagList" to tags)
        })
    }

    private fun recipients(user: User, request: Request): Reply {
        val search = request.header("search").orEmpty()
        return json(users.filter { it.org == user.org && it != user &&
                (it.fullName.contains(search, true) || it.userName.contains(search, true)) }
            .map { mapOf("Id" to it.id, "UserName" to it.userName, "Type" to "User", "Name" to it.fullName) })
    }

    /** Reading a thread marks its messages read. */
    private fun thread(user: User, request: Request): Reply {
        val thread = visible(user).firstOrNull { it.id.toString() == request.header("ThreadId") } ?: return message("Thread not found")
        thread.messages.forEach { it.readBy += user.id }
        val tags = folders.filter { it.owner == user && thread.id in it.threads }.map { it.name }
        return json(mapOf("Id" to thread.id, "Subject" to thread.subject, "LatestMessageDate" to thread.messages.last().sent,
            "MessageCount" to thread.messages.size, "SentBy" to thread.messages.first().sender.fullName, "IsRead" to true,
            "Tags" to tags.joinToString(","), "TagList" to tags,
            "Messages" to thread.messages.map { message ->
                mapOf("Id" to message.id, "ThreadId" to thread.id, "Subject" to thread.subject, "Body" to message.body,
                    "SentDate" to message.sent, "IsRead" to true, "Tags" to tags.joinToString(","), "Urgent" to false,
                    "Sender" to message.sender.profile.filterKeys { it in SENDER_FIELDS } + ("Id" to message.sender.id)
                            + ("FullName" to message.sender.fullName))
            }))
    }

    /** recipientId lists user ids, each followed by a comma. */
    private fun sendMessage(user: User, request: Request): Reply {
        val body = body(request)
        val subject = body?.get("subject")?.asString.orEmpty()
        val text = body?.get("body")?.asString.orEmpty()
        val to = request.header("recipientId").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { id -> users.firstOrNull { it.id.toString() == id && it.org == user.org } ?: return message("Recipient not found") }
        return when {
            to.isEmpty() -> message("Please select a recipient")
            subject.isBlank() -> message("Please enter a subject")
            text.isBlank() -> message("Please enter a message")
            else -> {
                send(user, to, subject, text)
                message("Message sent successfully")
            }
        }
    }

    /** messageId names the thread; the reply goes to everyone else in it. */
    private fun reply(user: User, request: Request): Reply {
        val thread = visible(user).firstOrNull { it.id.toString() == request.header("messageId") } ?: return message("Thread not found")
        val text = body(request)?.get("body")?.asString.orEmpty()
        if (text.isBlank()) return message("Please enter a message")
        val others = thread.messages.flatMap { it.recipients + it.sender }.distinct() - user
        thread.messages += Message(newId(), user, others, text, date(Instant.now()))
        thread.deletedFor.removeAll(others.map { it.id }.toSet())
        return message("Message sent successfully")
    }

    private fun createFolder(user: User, request: Request): Reply {
        val name = request.header("folderName").orEmpty().trim()
        return when {
            name.isEmpty() -> message("Please enter a folder name")
            folders.any { it.owner == user && it.name.equals(name, true) } || name == "Sent" || name == "Inbox" -> message("Folder already exists")
            else -> {
                folders += Folder(newId(), user, name)
                message("Folder created successfully")
            }
        }
    }

    private fun deleteFolder(user: User, request: Request): Reply =
        if (folders.removeIf { it.owner == user && it.id.toString() == request.header("tagId") }) message("Folder deleted successfully")
        else message("Folder not found")

    /** threadId may list several threads, comma separated. */
    private fun moveToFolder(user: User, request: Request): Reply {
        val folder = folders.firstOrNull { it.owner == user && it.id.toString() == request.header("folderId") } ?: return message("Folder not found")
        val ids = threadIds(request.header("threadId"))
        val moved = visible(user).filter { it.id in ids }
        if (moved.isEmpty()) return message("Thread not found")
        folder.threads += moved.map { it.id }
        return message("Message moved successfully")
    }

    private fun deleteThreads(user: User, request: Request): Reply {
        val ids = threadIds(request.header("ThreadId"))
        val deleted = visible(user).filter { it.id in ids }
        if (deleted.isEmpty()) return message("Thread not found")
        deleted.forEach { it.deletedFor += user.id }
        folders.filter { it.owner == user }.forEach { it.threads -= ids }
        return message("Message deleted successfully")
    }

    private fun threadIds(list: String?) = list.orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()

    // Profile

    private fun profile(user: User, request: Request) =
        json(user.profile + ("FullName" to user.fullName) + ("CustomFields" to user.customFields))

    /** Takes the profile's own field names, NewPassword / ConfirmPassword, and CustomFields by LabelKey. */
    private fun setProfile(user: User, request: Request): Reply {
        val changes = body(request) ?: return message("Nothing to update")
        for (required in listOf("UserName", "FirstName", "LastName")) {
            if (changes.has(required) && changes.get(required).asString.isBlank()) return message("$required is required")
        }
        val password = changes.get("NewPassword")?.asString.orEmpty()
        if (password.isNotEmpty() && changes.has("ConfirmPassword") && changes.get("ConfirmPassword").asString != password) {
            return message("Passwords do not match")
        }
        val zone = changes.get("TimeZone")?.asString
        if (zone != null && timeZones().none { it["Id"] == zone }) return message("Unknown time zone")
        for ((name, value) in changes.entrySet()) {
            if (name in user.profile && name !in READ_ONLY_FIELDS && value.isJsonPrimitive) {
                user.profile[name] = if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) value.asBoolean else value.asString
            }
        }
        changes.getAsJsonArray("CustomFields")?.forEach { element ->
            val change = element.asJsonObject
            user.customFields.firstOrNull { it["LabelKey"] == change.get("LabelKey")?.asInt }?.set("Value", change.get("Value")?.asString)
        }
        if (password.isNotEmpty()) user.password = password
        return message("Profile updated successfully")
    }

    /** The picture is the multipart body's file part. */
    private fun uploadAvatar(user: User, request: Request): Reply {
        val boundary = request.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        val part = String(request.body, Charsets.ISO_8859_1).split("--$boundary").firstOrNull { "filename=" in it }
        if (boundary.isEmpty() || part == null) return message("Please choose a picture")
        val head = part.substringBefore("\r\n\r\n")
        val type = Regex("(?i)content-type: *([^\\s;]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
        if (!type.startsWith("image/")) return message("Please choose a picture")
        user.avatar = type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return message("Profile picture updated successfully")
    }

    private fun timeZones() = listOf("UTC", "Europe/London", "Europe/Berlin", "America/New_York", "America/Los_Angeles",
        "Asia/Kolkata", "Australia/Sydney").map { id ->
        val zone = TimeZone.getTimeZone(id)
        val ms = zone.rawOffset.toLong()
        mapOf("Id" to id, "DisplayName" to "(UTC%+03d:%02d) %s".format(ms / 3_600_000, Math.abs(ms / 60_000 % 60), id),
            "StandardName" to zone.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH),
            "DaylightName" to zone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH),
            "SupportsDaylightSavingTime" to zone.useDaylightTime(),
            "BaseUtcOffset" to mapOf("Ticks" to ms * 10_000, "Days" to 0, "Hours" to ms / 3_600_000, "Milliseconds" to 0,
                "Minutes" to ms / 60_000 % 60, "Seconds" to 0, "TotalDays" to ms / 86_400_000.0, "TotalHours" to ms / 3_600_000.0,
                "TotalMilliseconds" to ms, "TotalMinutes" to ms / 60_000, "TotalSeconds" to ms / 1000))
    }

    // Courses offline

    private fun moduleOf(request: Request) =
        modules.firstOrNull { it.id == request.header("moduleId") && (request.header("courseId") ?: it.courseId) == it.courseId }

    private fun registration(user: User, module: Module) = "reg-${user.id}-${module.id}"

    private fun offlineModule(user: User, request: Request): Reply {
        val module = moduleOf(request)?.takeIf { it.type != "Session" } ?: return message("Module not found")
        val answer = mutableMapOf<String, Any>("MediaUrl" to "${url}media/module/${module.id}", "ModuleTypeText" to module.type,
            "Name" to module.name, "Id" to module.id, "CreatedUserId" to module.author.id.toString(),
            "Description" to module.description, "CourseName" to module.courseName)
        if (module.type == "Scorm") answer += mapOf("ScormModuleUserRegistrationInfo" to registration(user, module),
            "ScormModuleInfo" to "pkg-${module.id}", "ScormEngineConfiguration" to "")
        return json(answer)
    }

    private fun offlineCaptions(user: User, request: Request): Reply {
        val module = moduleOf(request) ?: return message("Module not found")
        return json(captions.filter { it.module == module }.map {
            mapOf("Id" to it.id, "ModuleId" to module.id.toInt(), "Language" to it.language, "Label" to it.label,
                "OriginalFilename" to "${it.language}.vtt", "FileUrl" to "${url}media/caption/${it.id}", "Deleted" to false,
                "UploadStatus" to 2, "FileType" to "vtt", "Cultures" to it.language)
        })
    }

    private fun asset(user: User, request: Request): Reply {
        val asset = assets.firstOrNull { it.id == request.header("assetId") } ?: return message("Asset not found")
        return json(mapOf("Id" to asset.id.toInt(), "OrganisationId" to user.org.id, "Title" to asset.title, "Active" to true,
            "ContentFileURL" to "${url}media/asset/${asset.id}", "FileType" to asset.fileName.substringAfterLast('.'),
            "MimeType" to asset.mimeType, "OriginalFileName" to asset.fileName, "FileSize" to asset.bytes.size,
            "ArchiveDateTimeZoneInfo" to timeZones().first { it["Id"] == asset.archiveZone }))
    }

    private fun calendar(user: User, request: Request) = json(sessions.filter { it.module.id == request.header("moduleId") }.map { session ->
        mapOf("Id" to session.id, "Name" to session.name, "ModuleName" to session.module.name, "InstructorName" to session.instructor.fullName,
            "Location" to session.location, "Details" to session.details, "TimeZone" to "UTC", "ModuleId" to session.module.id.toInt(),
            "StartDate" to date(session.days.first().first), "EndDate" to date(session.days.last().second),
            "Days" to session.days.mapIndexed { index, (start, end) ->
                mapOf("Id" to index + 1, "SessionId" to session.id, "ModuleId" to session.module.id.toInt(),
                    "InstructorName" to session.instructor.fullName, "Location" to session.location, "Details" to session.details,
                    "StartDate" to date(start), "EndDate" to date(end), "MeetingURL" to "", "MeetingKey" to "", "joinUrl" to "",
                    "StartTime" to date(start).substring(11, 16), "EndTime" to date(end).substring(11, 16))
            })
    })

    private fun saveProgress(user: User, request: Request): Reply {
        val module = moduleOf(request) ?: return message("Module not found")
        val position = request.header("videoCurrentPlayPosition")?.toIntOrNull()
        val total = request.header("videoTotalDuration")?.toIntOrNull()
        if (position == null || total == null || position > total) return message("Invalid progress")
        videoProgress[user.id to module.id] = position to total
        return message("Progress saved")
    }

    private fun markAssessment(user: User, request: Request): Reply {
        val module = moduleOf(request) ?: return message("Module not found")
        val video = request.header("videoId").orEmpty()
        if (video.isBlank()) return message("Video not found")
        assessments += mapOf("user" to user.id.toString(), "module" to module.id, "course" to module.courseId, "video" to video)
        return message("Video assessment submitted")
    }

    /** Media, captions, assets and logos; a Content-Range request header asks for the rest from its start. */
    private fun media(path: List<String>, request: Request): Reply? {
        if (path.firstOrNull() == "qr") return users.firstOrNull { it.id.toString() == path.getOrNull(1) && it.authenticatorKey != null }
            ?.let { Reply(200, qr("otpauth://totp/${it.org.domain}:${it.userName}?secret=${it.authenticatorKey}&issuer=${it.org.domain}"), "image/png") }
        if (path.firstOrNull() == "logo") return orgs.firstOrNull { it.domain == path.getOrNull(1) }?.let { Reply(200, logo(it), "image/png") }
        if (userOf(request) == null) return message("invalid_token", 401)
        val (type, bytes) = when (path.firstOrNull()) {
            "module" -> modules.firstOrNull { it.id == path.getOrNull(1) }?.let {
                if (it.type == "Scorm") "application/zip" to scormPackage(it) else "video/mp4" to it.media }
            "caption" -> captions.firstOrNull { it.id.toString() == path.getOrNull(1) }?.let { "text/vtt" to it.text.toByteArray() }
            "asset" -> assets.firstOrNull { it.id == path.getOrNull(1) }?.let { it.mimeType to it.bytes }
            else -> null
        } ?: return null
        // Only the start of a request's Content-Range header is read. A standard HTTP Range header
        // (bytes=N-) is ignored, so such a request gets the whole body with 200 where a
        // range-aware server answers 206.
        val start = request.header("Content-Range")?.let { Regex("""bytes (\d+)-""").find(it) }?.groupValues?.get(1)?.toLong()
            ?: return Reply(200, bytes, type)
        if (start >= bytes.size) return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(start.toInt(), bytes.size), type,
            mapOf("Content-Range" to "bytes $start-${bytes.size - 1}/${bytes.size}"))
    }

    private fun scormPackage(module: Module): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
            put("index.html", "<html><head><script src=\"ui/player.js?playerConfUrl=configuration.js&package=pkg-${module.id}\"></script></head>\n" +
                    "<body><h1>${module.name}</h1><p>${module.description}</p><a href=\"offline-results.html\">Finish</a></body></html>\n")
            put("ui/configuration.js", "var playerConfiguration = {};\n")
            put("ui/player.js", "// keeps the attempt where the app collects it\n" +
                    "localStorage.runtimeXml = '<runtime><completion>completed</completion><success>passed</success></runtime>';\n" +
                    "localStorage.configurationJs = 'var playerConfiguration = ' + JSON.stringify(window.playerConfiguration || {}) + ';';\n")
            put("offline-results.html", "<html><body>Results saved.</body></html>\n")
            put("imsmanifest.xml", "<manifest identifier=\"pkg-${module.id}\"><resources><resource identifier=\"r1\" " +
                    "type=\"webcontent\" href=\"index.html\"/></resources></manifest>\n")
        }
        return out.toByteArray()
    }

    /** The SCORM player's calls on the domain's site: its configuration, and results sent back. */
    private fun player(page: String, request: Request): Reply? {
        val user = userOf(request) ?: return message("invalid_token", 401)
        val module = modules.firstOrNull { it.type == "Scorm" && it.id == request.query["scormId"] }
            ?.takeIf { request.query["registrationId"] == registration(user, it) } ?: return message("Registration not found", 404)
        return when (page) {
            "PlayerConfiguration.aspx" -> if (request.method != "GET") message("Method not allowed", 405) else Reply(200,
                ("var playerConfiguration = " + gson.toJson(mapOf("registration" to registration(user, module),
                    "package" to "pkg-${module.id}", "learner" to mapOf("id" to user.id, "name" to user.fullName),
                    "resultsUrl" to "$url${user.org.domain}/RecordResults.aspx", "previousResults" to scormResults[registration(user, module)])) + ";\n")
                    .toByteArray(), "application/javascript")
            "RecordResults.aspx" -> when {
                request.method != "POST" -> message("Method not allowed", 405)
                !request.text.trim().startsWith("<") -> message("Results must be XML", 400)
                else -> {
                    scormResults[registration(user, module)] = request.text
                    message("Results recorded")
                }
            }
            else -> null
        }
    }

    // Helpers

    private fun newId() = nextId++

    private fun body(request: Request): JsonObject? = runCatching { gson.fromJson(request.text, JsonObject::class.java) }.getOrNull()

    private fun json(value: Any, code: Int = 200) = Reply(code, gson.toJson(value).toByteArray())

    private fun message(text: String, code: Int = 200) = json(mapOf("Message" to text), code)

    private fun date(instant: Instant): String = DATE.format(instant)

    private fun logo(org: Org): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(org.navbarColor); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The QR code an authenticator app scans, as a PNG. */
    private fun qr(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** RFC 6238 code of a base32 key for one 30-second step, as authenticator apps show it (tests play the app with it). */
    fun totp(key: String, step: Long): String {
        var bits = 0
        var value = 0
        val secret = ByteArrayOutputStream()
        for (c in key.uppercase()) {
            val digit = BASE32.indexOf(c)
            if (digit < 0) continue
            value = ((value shl 5) or digit) and 0xffff
            bits += 5
            if (bits >= 8) {
                secret.write((value shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0xf
        return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
    }

    companion object {
        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
        private val SENDER_FIELDS = setOf("UserName", "FirstName", "LastName", "Email", "AccessLevelId", "AccessLevel",
            "DisableMessages", "Active", "PhoneMobile", "LastLogin", "TimeZone")
        private val EDITABLE_FIELDS = listOf("PhoneMobile", "PhoneWork", "Skype", "Street1", "Street2", "City", "State",
            "PostalCode", "Country", "CompanyName", "JobTitle", "Title", "Twitter", "Website")
        private val READ_ONLY_FIELDS = setOf("Id", "AccessLevelId", "AccessLevel", "Active", "LastLogin")
        /** The web app's pages under the domain's BaseURL that the web screens and the forgot-password link open, with their names. */
        private val PAGES = mapOf("account/mobileapplogin" to "Home", "home/library" to "Course Library",
            "courses/event/LearnerSession" to "Live Sessions", "courses/event/instructor" to "Instructor",
            "achievements" to "Achievements", "account/forgot" to "Forgot password")
    }
}
