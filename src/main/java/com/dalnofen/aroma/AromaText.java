/*
 * Supplies localized user-facing strings in English, Chinese, French and German, fixed per
 * instance by a language code. fromCode normalizes the requested code through resolveCode and
 * stores both the code and its position in CODES. The code chooses a positional table that s(Key)
 * reads by enum ordinal, with English filling gaps. It also chooses the branch in each
 * switch-based text method, while the position picks rows in LABELS and in the weekday and profile
 * tables. Helpers format durations, counts and locale-aware oil amounts, and status condenses raw
 * Chinese BLE status text into a localized summary by testing substring groups in order.
 */
package com.dalnofen.aroma;

import java.util.Locale;

/**
 * Instances come only from fromCode because the constructor is private, so code and index always
 * come from the same CODES entry.
 */
final class AromaText {
    /**
     * Fallback language for resolveCode; fromCode's last return pairs it with index 0, so it must
     * remain the first entry of CODES.
     */
    static final String DEFAULT_CODE = "en";
    /**
     * Position in this array is the language index: it selects the LABELS entry and the row in the
     * weekday and profileName tables, so those rows are listed in this same order (en, zh, fr,
     * de). Adding a code also needs a label, a row in each of those tables and a case in values(),
     * otherwise that row lookup throws or s(Key) keeps returning English.
     */
    private static final String[] CODES = new String[]{"en", "zh", "fr", "de"};
    /**
     * Display names parallel to CODES; label() and languageOptions() read them through the same
     * index, each name written in its own language.
     */
    private static final String[] LABELS = new String[]{"English", "中文", "Français", "Deutsch"};

    /**
     * Each constant's ordinal is its position in every string table, because s(Key) reads
     * values()[key.ordinal()]. Inserting or reordering a constant therefore shifts every later
     * string unless each table gets an entry at the same position. Appending at the end is
     * tolerated by shorter tables because s falls back to EN, but EN itself must hold an entry for
     * every constant or the lookup throws ArrayIndexOutOfBoundsException.
     */
    enum Key {
        BRAND, NO_DEVICE, NONE, DEVICE_CONTROL, SCENT_SETTINGS, USAGE_ESTIMATE, CHECKING_STATUS,
        CHECKING_BUTTON, SAVE, PERIOD, ENABLE, DISABLE, COLLAPSE, EXPAND, START, END, ALL_WEEK,
        OIL_CHANGE, FACTORY_RESET, POWER_ON, POWER_OFF, FAN_ON, FAN_OFF, MACHINE_DIALOG,
        MACHINE_MENU, NO_MACHINES, ALL_CURRENT, DONE, RENAME, RENAME_TITLE, CANCEL, LANGUAGE,
        SIGNAL_STRONG, SIGNAL_MEDIUM, SIGNAL_WEAK, PERMISSION_WAIT, PERMISSION_BUTTON,
        SCAN_WAIT_PERMISSION, HELP_PERMISSION, BLUETOOTH_WAIT, BLUETOOTH_BUTTON,
        SCAN_WAIT_BLUETOOTH, HELP_BLUETOOTH, LOCATION_WAIT, LOCATION_BUTTON,
        SCAN_WAIT_LOCATION, HELP_LOCATION, PERMISSION_READY, PERMISSION_READY_SCANNING,
        /**
         * SCANNED is also one of the results of status, chosen when the raw text mentions a found
         * candidate or scanned device.
         */
        SCANNING, HELP_SCANNING, SCANNED_AUTO_CONNECT, SCANNED, SCANNED_NOT_FOUND,
        NO_DEVICE_FOUND, HELP_NO_DEVICE, HELP_SIMULATED, SCANNED_NOT_CONNECTED,
        HELP_CONNECT_FAILED, AUTO_CONNECTING, HELP_AUTO_CONNECTING, CONNECTED_READY,
        CONNECTION_NOT_READY, CONNECTED_BUTTON, HELP_CONNECTED, NAME_REQUIRED,
        CURRENT_MACHINE, EMPTY_PROFILE, EMPTY_PERIOD, PERIOD_DISABLED, SAVE_LOCAL_HELP,
        PARAM_BUSY, PARAM_START, PARAM_INTERRUPTED, PARAM_REJECTED, PARAM_WRITTEN, BATCH_BUSY,
        BATCH_NO_TARGET, BATCH_WAIT_TARGET, BATCH_COMPLETE, OIL_SUFFIX, OIL_DIALOG_MESSAGE,
        OIL_DIALOG_CONFIRM, OIL_RESET_HELP, FACTORY_RESET_DIALOG_MESSAGE,
        FACTORY_RESET_DIALOG_CONFIRM, FACTORY_RESET_HELP, ERROR_GENERIC,
        /**
         * The STATUS_ constants starting here, together with PERMISSION_WAIT, BLUETOOTH_WAIT and
         * SCANNED, are the only keys status can resolve to; blank or null input is returned as it
         * came in.
         */
        AUTO_RECONNECT_EXHAUSTED, STATUS_GENERIC, STATUS_READY, STATUS_DISCONNECTED,
        STATUS_CONNECTING, STATUS_FAILED, STATUS_SENT, STATUS_SCANNING, STATUS_STOPPED,
        /**
         * SECOND and MINUTE supply the unit words that duration appends after each number.
         */
        STATUS_SERVICE_DISCOVERY, WEEK_ALL, NO_ENABLED_PERIODS, DAY_REQUIRED, SECOND, MINUTE,
        FEEDBACK, FEEDBACK_TITLE, FEEDBACK_HINT, FEEDBACK_SEND, FEEDBACK_SENT, FEEDBACK_EMPTY
    }

    /**
     * Reference table in Key declaration order; it is what values() returns for en and for any
     * code without its own case, and the fallback s(Key) uses for positions a shorter table lacks.
     */
    private static final String[] EN = new String[]{
            "Manxn", "No device selected", "None", "Device Control", "Scent Settings",
            "Usage", "Checking permissions and Bluetooth.", "Checking permissions",
            "Save", "Period", "Enabled", "Off", "Collapse", "Expand", "Start", "End",
            "All Week", "Reset", "Factory Reset", "Power On", "Power Off", "Fan On", "Fan Off",
            "Machines", "Select connectable machines",
            "No connectable machines found yet. Power on the device and keep it near the phone.",
            "All", "Done", "Rename", "Rename Machine", "Cancel", "Language", "Strong signal",
            "Medium signal", "Weak signal", "Permissions are missing", "Grant permissions",
            "Waiting for permissions", "Grant Bluetooth and location permissions before scanning nearby devices.",
            "Turn on Bluetooth", "Open Bluetooth", "Waiting for Bluetooth",
            "Bluetooth is off. Turn it on, then return to the app to scan automatically.",
            "Turn on Location", "Open Location", "Waiting for location",
            "Some Android systems require Location for BLE scanning. Turn it on, then return to the app.",
            "Permissions ready", "Permissions ready, scanning", "Searching nearby devices",
            "Scanning nearby devices. If the list stays empty, move closer and tap the main button to search again.",
            "Device found, connecting automatically", "Device found", "Device found, none matched",
            "No connectable device found",
            "No device was found. Confirm it is powered on and near the phone.",
            "No real device is connected yet. Turn on the device and keep it near the phone.",
            "Device found, but not connected yet",
            "All candidates were tried and none connected. Move closer and search again.",
            "Connecting to candidate device",
            "The app is connecting automatically. If this device fails, it will try the next one.",
            "Connected and ready to control", "Connection not ready", "Connected",
            "Device connected. You can control power, fan, and schedules.",
            "Machine name cannot be empty.", "Current machine", "No enabled profile", "None",
            "Disabled",
            "Settings saved. Connect a device and save again to sync them.",
            "Settings are already syncing. Please wait.",
            "Syncing settings to the device.",
            "Sync stopped because the device is not connected.",
            "Sync failed. Confirm the device is still connected.",
            "Settings synced to the device.",
            "Settings are still syncing. Please wait.",
            "No target machine is available. Connect or select a machine first.",
            "Connecting the target machine before syncing settings.",
            "Settings synced to the selected machine.", "based on the local schedule",
            "Reset the remaining estimate to the current oil volume? This only restarts the local estimate.",
            "Reset Estimate", "Oil estimate reset to the current oil volume from now.",
            "Restore the connected machine to factory settings? This may clear settings stored on the machine.",
            "Restore", "Factory reset request sent.",
            "This step failed. Move closer, search again, or reopen Bluetooth.",
            "The device disconnected and auto-reconnect attempts are used up. Move closer and tap the main button to search again.",
            "Device status updated.", "Connection ready.", "Device disconnected.",
            "Connecting device...", "Connection failed.", "Request sent.",
            "Scanning nearby fragrance devices...", "Scan stopped.", "Connecting device...",
            "Monday to Sunday", "No enabled periods",
            "Keep at least one workday selected. Tap All Week to restore the default.",
            "sec", "min", "Problem Feedback", "Send Problem Feedback",
            "Describe what went wrong. Anonymous diagnostics will be attached.", "Send",
            "Feedback sent. Thank you.", "Please enter a short problem description."
    };

    /**
     * Chinese table, returned by values() for code zh; entries line up with Key ordinals exactly
     * like EN, so a missing or extra string shifts every later lookup to the wrong text.
     */
    private static final String[] ZH = new String[]{
            "Manxn", "未选择设备", "暂无", "设备控制", "香薰设置", "用量估算",
            "正在检查权限与蓝牙状态。", "权限校验中", "保存", "时间段", "启用", "关闭",
            "收起", "展开", "开始", "结束", "全周", "重制", "恢复出厂设置", "开机",
            "关机", "风扇开", "风扇关", "机器", "选择当前可连接机器",
            "暂未扫描到可连接机器。可先确认设备上电并靠近手机。", "全选", "完成", "改名",
            "修改机器名称", "取消", "语言", "信号强", "信号中", "信号弱",
            "未开权限，等待授权", "权限已就绪（未开权限）", "等待权限后开始扫描",
            "请先完成蓝牙与定位授权，再开始搜索附近设备。", "请打开手机蓝牙",
            "权限已就绪（未开蓝牙）", "等待蓝牙开启",
            "手机蓝牙未开启。请先打开蓝牙，再回到 APP 自动扫描。",
            "请打开定位服务", "权限已就绪（未开定位）", "等待定位服务开启",
            "部分 Android 系统扫描 BLE 需要定位服务保持开启。请打开定位后回到 APP。",
            "权限已就绪", "权限已就绪，正在扫描", "正在搜索附近设备",
            "正在扫描附近设备；如果列表为空，请靠近设备后点击主按钮重新搜索。",
            "已扫描到设备，正在自动连接", "已扫描到设备", "已扫描到设备（没找到设备）",
            "暂未发现可连接设备",
            "暂未发现设备。请确认设备已上电并靠近手机。",
            "暂未连接到真实设备。请打开设备并靠近手机。",
            "已扫描到设备，但暂未连接成功",
            "已逐个尝试候选设备，暂时都没连上。请靠近设备后点击主按钮重新搜索。",
            "正在自动连接候选设备",
            "扫描到设备后正在自动连接；如果这台连不上，APP 会继续尝试下一台。",
            "连接已就绪，可以控制设备", "连接未就绪", "已连接",
            "设备已经连接成功，可以进行开关机、风扇和维护类操作。",
            "机器名称不能为空。", "当前连接机器", "暂无启用喷停设置", "暂无", "未启用",
            "设置已保存。设备连接后可再次保存并同步到机器。",
            "设置正在同步中，请稍候。", "正在同步设置到设备。",
            "同步已中断，请重新连接设备后再试。", "同步失败，请确认设备仍保持连接。",
            "设置已同步到设备。", "设置正在同步中，请等待完成后再保存。",
            "没有可同步的目标机器，请先连接或在三点菜单选择机器。",
            "正在连接目标机器，稍后同步设置。", "已完成所选机器设置同步。",
            "基于本地排程估算", "确认将剩余量重制为当前精油总量？此操作只会重新开始本地用量估算。",
            "确认重制", "剩余量已按当前精油总量重新开始估算。",
            "确认将当前连接机器恢复出厂设置？这可能会清空机器内已保存的设置。",
            "确认恢复", "恢复出厂设置请求已发送。",
            "当前步骤失败了。建议靠近设备、点击主按钮重新搜索，或重新打开手机蓝牙后再试。",
            "设备连接已断开，自动重连次数已用完。请靠近设备后点击主按钮重新搜索。",
            "设备状态已更新。", "连接已就绪。", "设备已断开。", "正在连接设备...",
            "连接失败。", "请求已发送。", "正在扫描附近清新器设备...", "扫描已停止。",
            "正在连接设备...", "周一至周日", "暂无启用时间段",
            "至少需要保留一个工作日；如需恢复默认，可点击“全周”。",
            "秒", "分", "问题反馈", "提交问题反馈",
            "请描述遇到的问题，APP 会附带匿名诊断信息帮助排查。",
            "提交", "反馈已提交，感谢。", "请先输入一段问题描述。"
    };

    private static final String[] AR = new String[]{
            "Manxn", "لم يتم اختيار جهاز", "لا يوجد", "التحكم بالجهاز", "إعدادات العطر",
            "تقدير الاستخدام", "جار فحص الأذونات والبلوتوث.", "فحص الأذونات", "حفظ",
            "الفترة", "مفعلة", "إيقاف", "طي", "توسيع", "البداية", "النهاية",
            "الأسبوع كامل", "تغيير الزيت", "استعادة ضبط المصنع", "تشغيل", "إيقاف",
            "تشغيل المروحة", "إيقاف المروحة", "الأجهزة", "اختر الأجهزة القابلة للاتصال",
            "لم يتم العثور على أجهزة قابلة للاتصال. شغّل الجهاز وقرّبه من الهاتف.",
            "الكل", "تم", "تسمية", "تعديل اسم الجهاز", "إلغاء", "اللغة",
            "إشارة قوية", "إشارة متوسطة", "إشارة ضعيفة", "الأذونات غير مكتملة",
            "منح الأذونات", "انتظار الأذونات", "امنح أذونات البلوتوث والموقع قبل البحث عن الأجهزة.",
            "شغّل البلوتوث", "فتح البلوتوث", "انتظار البلوتوث",
            "البلوتوث مغلق. شغّله ثم ارجع إلى التطبيق.", "شغّل الموقع",
            "فتح الموقع", "انتظار الموقع",
            "تتطلب بعض أنظمة Android خدمة الموقع لمسح BLE. شغّلها ثم ارجع.",
            "الأذونات جاهزة", "الأذونات جاهزة، جار البحث", "جار البحث عن أجهزة قريبة",
            "جار البحث عن أجهزة قريبة. إذا بقيت القائمة فارغة، اقترب واضغط زر البحث.",
            "تم العثور على جهاز، جار الاتصال", "تم العثور على جهاز",
            "تم العثور على جهاز، لا يوجد مطابق", "لم يتم العثور على جهاز قابل للاتصال",
            "لم يتم استقبال بث الجهاز. تأكد من تشغيله وقربه من الهاتف.",
            "يظهر جهاز محاكاة فقط. شغّل جهازا حقيقيا وقرّبه من الهاتف.",
            "تم العثور على جهاز، لكن لم يتصل بعد",
            "تمت تجربة كل الأجهزة ولم ينجح الاتصال. اقترب وابحث مجددا.",
            "جار الاتصال بجهاز مرشح",
            "يتصل التطبيق تلقائيا. إذا فشل هذا الجهاز سيجرب التالي.",
            "متصل وجاهز للتحكم", "الاتصال غير جاهز", "متصل",
            "الجهاز متصل. يمكنك التحكم بالتشغيل والمروحة والجداول.",
            "لا يمكن ترك اسم الجهاز فارغا.", "الجهاز الحالي", "لا توجد إعدادات مفعلة",
            "لا يوجد", "معطلة",
            "تم حفظ الإعدادات. اتصل بجهاز واضغط حفظ مرة أخرى للمزامنة.",
            "تتم مزامنة الإعدادات الآن. يرجى الانتظار.",
            "جار مزامنة الإعدادات مع الجهاز.",
            "توقفت المزامنة لأن الجهاز غير متصل.",
            "فشلت المزامنة. تأكد من بقاء الجهاز متصلا.",
            "تمت مزامنة الإعدادات مع الجهاز.",
            "المزامنة السابقة ما زالت مستمرة. يرجى الانتظار.",
            "لا يوجد جهاز هدف. اتصل أو اختر جهازا أولا.",
            "بانتظار جاهزية الجهاز الهدف قبل الكتابة.",
            "تمت مزامنة الإعدادات مع الجهاز المختار.",
            "بناء على الجدول المحلي", "تأكيد تركيب عبوة زيت جديدة؟ سيبدأ التقدير من الامتلاء.",
            "تأكيد زيت جديد", "تمت إعادة تقدير الزيت إلى الامتلاء من الوقت الحالي.",
            "هل تريد استعادة ضبط المصنع للجهاز المتصل؟ قد يتم مسح الإعدادات المحفوظة على الجهاز.",
            "استعادة", "تم إرسال طلب استعادة ضبط المصنع.",
            "فشلت هذه الخطوة. اقترب أو ابحث مجددا أو أعد فتح البلوتوث.",
            "انقطع الاتصال وانتهت محاولات إعادة الاتصال. اقترب واضغط الزر الرئيسي للبحث.",
            "تم تحديث حالة الجهاز.", "الاتصال جاهز.", "انقطع اتصال الجهاز.",
            "جار الاتصال بالجهاز...", "فشل الاتصال.", "تم إرسال الأمر.",
            "جار البحث عن أجهزة العطر القريبة...", "توقف البحث.", "جار الاتصال بالجهاز...",
            "من الاثنين إلى الأحد", "لا توجد فترات مفعلة",
            "يجب إبقاء يوم عمل واحد على الأقل. اضغط الأسبوع كامل لاستعادة الافتراضي.",
            "ث", "د", "ملاحظات المشكلة", "إرسال ملاحظات المشكلة",
            "صف ما حدث. سيتم إرفاق بيانات تشخيص مجهولة.", "إرسال",
            "تم إرسال الملاحظات. شكرا لك.", "يرجى إدخال وصف قصير للمشكلة."
    };

    /**
     * French table for code fr, using the same positional layout as EN.
     */
    private static final String[] FR = new String[]{
            "Manxn", "Aucun appareil choisi", "Aucun", "Contrôle de l'appareil",
            "Réglages parfum", "Estimation d'usage", "Vérification des autorisations et du Bluetooth.",
            "Vérification", "Enregistrer", "Période", "Activée", "Désactivée", "Réduire",
            "Déplier", "Début", "Fin", "Toute la semaine", "Réinitialiser",
            "Réinitialisation usine", "Allumer", "Éteindre", "Ventilo on", "Ventilo off",
            "Machines", "Choisir les machines connectables",
            "Aucune machine connectable trouvée. Allumez l'appareil et gardez-le près du téléphone.",
            "Tout", "Terminé", "Renommer", "Renommer la machine", "Annuler", "Langue",
            "Signal fort", "Signal moyen", "Signal faible", "Autorisations manquantes",
            "Autoriser", "En attente des autorisations", "Autorisez le Bluetooth et la localisation avant de rechercher des appareils.",
            "Activez le Bluetooth", "Ouvrir Bluetooth", "En attente du Bluetooth",
            "Le Bluetooth est désactivé. Activez-le puis revenez dans l'app.", "Activez la localisation",
            "Ouvrir localisation", "En attente de localisation",
            "Certains systèmes Android exigent la localisation pour le scan BLE.", "Autorisations prêtes",
            "Autorisations prêtes, scan", "Recherche d'appareils proches",
            "Recherche d'appareils proches. Si la liste reste vide, rapprochez-vous et relancez.",
            "Appareil trouvé, connexion automatique", "Appareil trouvé",
            "Appareil trouvé, aucun résultat", "Aucun appareil connectable trouvé",
            "Aucun signal d'appareil reçu. Vérifiez qu'il est allumé et proche.",
            "Seul un appareil simulé est visible. Allumez un vrai appareil et rapprochez-le.",
            "Appareil trouvé, pas encore connecté",
            "Tous les candidats ont été essayés sans connexion. Rapprochez-vous et relancez.",
            "Connexion à un appareil candidat",
            "L'app se connecte automatiquement. Si cet appareil échoue, elle essaiera le suivant.",
            "Connecté et prêt", "Connexion non prête", "Connecté",
            "Appareil connecté. Vous pouvez contrôler l'alimentation, le ventilateur et les horaires.",
            "Le nom de la machine ne peut pas être vide.", "Machine actuelle", "Aucun profil actif",
            "Aucun", "Désactivée",
            "Réglages enregistrés. Connectez un appareil puis enregistrez à nouveau pour synchroniser.",
            "Les réglages sont déjà en cours de synchronisation. Patientez.",
            "Synchronisation des réglages avec l'appareil.",
            "Synchronisation arrêtée car l'appareil n'est pas connecté.",
            "Synchronisation échouée. Vérifiez que l'appareil est connecté.",
            "Réglages synchronisés avec l'appareil.",
            "La synchronisation précédente est encore en cours. Patientez.",
            "Aucune machine cible. Connectez ou choisissez une machine.",
            "En attente que la machine cible soit prête.",
            "Réglages synchronisés avec la machine choisie.", "selon le planning local",
            "Réinitialiser l'estimation restante au volume d'huile actuel ? Seule l'estimation locale redémarrera.",
            "Réinitialiser", "Estimation réinitialisée au volume d'huile actuel.",
            "Restaurer les réglages usine de la machine connectée ? Les réglages enregistrés sur la machine peuvent être effacés.",
            "Restaurer", "Demande de réinitialisation envoyée.",
            "Cette étape a échoué. Rapprochez-vous, relancez ou rouvrez le Bluetooth.",
            "La connexion est perdue et les tentatives sont épuisées. Rapprochez-vous et relancez.",
            "État de l'appareil mis à jour.", "Connexion prête.", "Appareil déconnecté.",
            "Connexion à l'appareil...", "Échec de connexion.", "Commande envoyée.",
            "Recherche d'appareils parfum proches...", "Scan arrêté.", "Connexion à l'appareil...",
            "Lundi à dimanche", "Aucune période active",
            "Gardez au moins un jour actif. Touchez Toute la semaine pour restaurer.",
            "s", "min", "Retour problème", "Envoyer un retour",
            "Décrivez le problème. Des diagnostics anonymes seront ajoutés.", "Envoyer",
            "Retour envoyé. Merci.", "Saisissez une courte description du problème."
    };

    /**
     * German table for code de, using the same positional layout as EN.
     */
    private static final String[] DE = new String[]{
            "Manxn", "Kein Gerät ausgewählt", "Keine", "Gerätesteuerung", "Duft-Einstellungen",
            "Verbrauchsschätzung", "Berechtigungen und Bluetooth werden geprüft.", "Prüfen",
            "Speichern", "Zeitraum", "Aktiv", "Aus", "Zu", "Auf", "Start", "Ende",
            "Ganze Woche", "Zurücksetzen", "Werkseinstellungen", "Einschalten", "Ausschalten",
            "Lüfter ein", "Lüfter aus", "Geräte", "Verbindbare Geräte auswählen",
            "Noch keine verbindbaren Geräte gefunden. Gerät einschalten und nah ans Telefon bringen.",
            "Alle", "Fertig", "Umbenennen", "Gerät umbenennen", "Abbrechen", "Sprache",
            "Starkes Signal", "Mittleres Signal", "Schwaches Signal", "Berechtigungen fehlen",
            "Berechtigen", "Warten auf Berechtigungen", "Bluetooth- und Standortberechtigungen vor dem Scannen erlauben.",
            "Bluetooth einschalten", "Bluetooth öffnen", "Warten auf Bluetooth",
            "Bluetooth ist aus. Einschalten und zur App zurückkehren.", "Standort einschalten",
            "Standort öffnen", "Warten auf Standort",
            "Einige Android-Systeme benötigen Standort für BLE-Scan. Einschalten und zurückkehren.",
            "Berechtigungen bereit", "Berechtigungen bereit, Scan läuft",
            "Suche nach Geräten in der Nähe",
            "Suche läuft. Bleibt die Liste leer, näher herangehen und erneut suchen.",
            "Gerät gefunden, automatische Verbindung", "Gerät gefunden",
            "Gerät gefunden, keines passend", "Kein verbindbares Gerät gefunden",
            "Kein Gerätesignal empfangen. Gerät einschalten und nah ans Telefon bringen.",
            "Nur ein simuliertes Gerät ist sichtbar. Echtes Gerät einschalten und näher bringen.",
            "Gerät gefunden, noch nicht verbunden",
            "Alle Kandidaten wurden versucht. Näher herangehen und erneut suchen.", "Verbindung mit Kandidat",
            "Die App verbindet automatisch. Schlägt dieses Gerät fehl, wird das nächste versucht.",
            "Verbunden und steuerbereit", "Verbindung nicht bereit", "Verbunden",
            "Gerät verbunden. Strom, Lüfter und Zeitpläne können gesteuert werden.",
            "Gerätename darf nicht leer sein.", "Aktuelles Gerät", "Kein aktives Profil",
            "Keine", "Deaktiviert",
            "Einstellungen gespeichert. Gerät verbinden und erneut speichern, um zu synchronisieren.",
            "Einstellungen werden bereits synchronisiert. Bitte warten.",
            "Einstellungen werden mit dem Gerät synchronisiert.",
            "Synchronisierung gestoppt, weil das Gerät nicht verbunden ist.",
            "Synchronisierung fehlgeschlagen. Verbindung prüfen.",
            "Einstellungen mit dem Gerät synchronisiert.",
            "Vorherige Synchronisierung läuft noch. Bitte warten.",
            "Kein Zielgerät verfügbar. Erst verbinden oder Gerät wählen.",
            "Warten, bis das Zielgerät bereit ist.",
            "Einstellungen mit dem ausgewählten Gerät synchronisiert.", "basierend auf lokalem Zeitplan",
            "Restmenge auf das aktuelle Ölvolumen zurücksetzen? Nur die lokale Schätzung startet neu.",
            "Schätzung zurücksetzen", "Schätzung auf das aktuelle Ölvolumen zurückgesetzt.",
            "Verbundenes Gerät auf Werkseinstellungen zurücksetzen? Auf dem Gerät gespeicherte Einstellungen können gelöscht werden.",
            "Zurücksetzen", "Anfrage zum Zurücksetzen gesendet.",
            "Dieser Schritt ist fehlgeschlagen. Näher gehen, neu suchen oder Bluetooth neu öffnen.",
            "Verbindung getrennt und Auto-Reconnect aufgebraucht. Näher gehen und erneut suchen.",
            "Gerätestatus aktualisiert.", "Verbindung bereit.", "Gerät getrennt.", "Verbinde Gerät...",
            "Verbindung fehlgeschlagen.", "Befehl gesendet.", "Suche nach Duftgeräten in der Nähe...",
            "Scan gestoppt.", "Verbinde Gerät...", "Montag bis Sonntag", "Keine aktiven Zeiträume",
            "Mindestens ein Arbeitstag muss aktiv bleiben. Ganze Woche stellt Standard wieder her.",
            "s", "min", "Problem melden", "Problemfeedback senden",
            "Beschreiben Sie das Problem. Anonyme Diagnosedaten werden angehängt.", "Senden",
            "Feedback gesendet. Danke.", "Bitte eine kurze Problembeschreibung eingeben."
    };

    /**
     * index is the position in CODES and code the matching string; both are final and set
     * together, so an instance never changes language, and switching language means obtaining a
     * new instance from fromCode.
     */
    private final int index; private final String code;
    private AromaText(String code, int index){this.code=code;this.index=index;}
    /**
     * Resolves first, so unknown or null input becomes en before the loop looks up its position.
     * Example: " ZH " resolves to zh, matches CODES[1], and yields the Chinese table, the row 1
     * weekday and profile names and the label 中文. The final return keeps DEFAULT_CODE paired with
     * index 0.
     */
    static AromaText fromCode(String value){String c=resolveCode(value); for(int i=0;i<CODES.length;i++) if(CODES[i].equals(c)) return new AromaText(c,i); return new AromaText(DEFAULT_CODE,0);}
    /**
     * Normalizes before matching: null becomes the empty string, surrounding spaces are trimmed
     * and letters lowercased with Locale.US, so the result does not depend on the device's default
     * locale. Anything not exactly in CODES, such as "es", "en-US" or "", resolves to
     * DEFAULT_CODE.
     */
    static String resolveCode(String value){String c=value==null?"":value.trim().toLowerCase(Locale.US); for(String code:CODES) if(code.equals(c)) return code; return DEFAULT_CODE;}
    /**
     * code() returns the resolved code, never the raw input given to fromCode; label() indexes
     * LABELS with the stored index, e.g. Deutsch for de.
     */
    String code(){return code;} String label(){return LABELS[index];}
    // Falls back to English when the current table has no entry for the key.
    String s(Key key){String[] values=values(); int i=key.ordinal(); return i<values.length?values[i]:EN[i];}
    /**
     * Builds a fresh array on each call in CODES order, so an option's position equals the
     * languageIndex of an instance created from that option's code.
     */
    LanguageOption[] languageOptions(){LanguageOption[] out=new LanguageOption[CODES.length]; for(int i=0;i<CODES.length;i++)out[i]=new LanguageOption(CODES[i],LABELS[i]); return out;}
    /**
     * Position of this instance's language in CODES and in languageOptions(), e.g. 3 for de, which
     * lets a selection list mark the current language.
     */
    int languageIndex(){return index;}
    /**
     * Rows follow CODES order and columns run Monday to Sunday, so weekday(0) is Mon and
     * weekday(6) is Sun in English; any argument outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException. protocolWeekday below converts Sunday-first values before
     * calling it: 0 and 7 both land on index 6, 3 lands on 2 (Wed), and values outside 0 to 7
     * return "?" without reaching this method.
     */
    String weekday(int mondayFirstIndex){String[][] days=new String[][]{{"Mon","Tue","Wed","Thu","Fri","Sat","Sun"},{"周一","周二","周三","周四","周五","周六","周日"},{"Lun","Mar","Mer","Jeu","Ven","Sam","Dim"},{"Mo","Di","Mi","Do","Fr","Sa","So"}}; return days[index][mondayFirstIndex];}
    // Protocol weekdays count Sunday as 0; map them to a Monday-first index.
    String protocolWeekday(int weekday){int i=weekday==0?6:weekday-1;return i<0||i>6?"?":weekday(i);}
    /**
     * Clamps level into 1 to 5 before indexing, so out-of-range levels never throw: level 0 gives
     * Gentle Guard, level 3 Guest Scent and level 9 Strong Diffusion. Rows must follow CODES
     * order, since index selects the row.
     */
    String profileName(int level){String[][] profiles=new String[][]{{"Gentle Guard","Daily Fresh","Guest Scent","Deep Clean","Strong Diffusion"},{"轻柔守护","日常清新","会客留香","深度净味","强力扩香"},{"Douce protection","Fraîcheur quotidienne","Accueil parfumé","Nettoyage profond","Diffusion forte"},{"Sanfter Schutz","Tägliche Frische","Gäste-Duft","Tiefreinigung","Starke Diffusion"}}; int i=Math.max(1,Math.min(5,level))-1;return profiles[index][i];}
    /**
     * Chosen by code rather than through a Key; the default branch serves en and every code
     * without its own case.
     */
    String genericDeviceName(){switch(code){case"zh":return"清新器设备";case"ar":return"جهاز العطر";case"fr":return"Appareil parfum";case"de":return"Duftgerät";default:return"Aroma Device";}}

    /**
     * Like the other switch-based texts that follow, this needs no Key constant or table entry.
     * Adding a language means adding a case to each such method; otherwise that language shows the
     * English default here while its table strings are localized.
     */
    String deviceListTitle() {
        switch (code) {
            case "zh": return "设备列表";
            case "ar": return "قائمة الأجهزة";
            case "fr": return "Liste des appareils";
            case "de": return "Geräteliste";
            default: return "Device List";
        }
    }

    String nearbyAllDevicesLabel() {
        switch (code) {
            case "zh": return "附近所有香氛机";
            case "ar": return "أجهزة العطر القريبة";
            case "fr": return "Appareils parfum proches";
            case "de": return "Duftgeräte in der Nähe";
            default: return "Nearby Devices";
        }
    }

    String deviceSearchGuidanceLabel() {
        switch (code) {
            case "zh": return "蓝牙、定位和权限就绪时会自动列出搜索到的设备；未就绪时，点击搜索会先引导开启。";
            case "ar": return "عند جاهزية البلوتوث والموقع والأذونات ستظهر الأجهزة تلقائيا؛ اضغط البحث لفتح الإعداد المطلوب.";
            case "fr": return "Bluetooth, localisation et autorisations prêts affichent les appareils automatiquement ; sinon Rechercher ouvre le réglage requis.";
            case "de": return "Wenn Bluetooth, Standort und Berechtigungen bereit sind, erscheinen Geräte automatisch; sonst öffnet Suchen die nötige Einstellung.";
            default: return "When Bluetooth, Location, and permissions are ready, found devices appear automatically; Search opens the needed setting first.";
        }
    }

    String recentMachineLabel() {
        switch (code) {
            case "zh": return "最近机器";
            case "ar": return "الأحدث";
            case "fr": return "Récent";
            case "de": return "Zuletzt";
            default: return "Recent";
        }
    }

    String nearbyMachineLabel() {
        switch (code) {
            case "zh": return "附近机器";
            case "ar": return "قريب";
            case "fr": return "Proche";
            case "de": return "In der Nähe";
            default: return "Nearby";
        }
    }

    String connectDeviceLabel() {
        switch (code) {
            case "zh": return "连接设备";
            case "ar": return "اتصال";
            case "fr": return "Connecter";
            case "de": return "Verbinden";
            default: return "Connect";
        }
    }

    String selectDeviceLabel() {
        switch (code) {
            case "zh": return "选择";
            case "ar": return "اختيار";
            case "fr": return "Choisir";
            case "de": return "Wählen";
            default: return "Select";
        }
    }

    String searchDeviceLabel() {
        switch (code) {
            case "zh": return "搜索设备";
            case "ar": return "بحث";
            case "fr": return "Rechercher";
            case "de": return "Suchen";
            default: return "Search";
        }
    }

    String stopSearchLabel() {
        switch (code) {
            case "zh": return "停止搜索";
            case "ar": return "إيقاف البحث";
            case "fr": return "Arrêter";
            case "de": return "Suche stoppen";
            default: return "Stop Search";
        }
    }

    String editLabel() {
        switch (code) {
            case "zh": return "编辑";
            case "ar": return "تحرير";
            case "fr": return "Modifier";
            case "de": return "Bearbeiten";
            default: return "Edit";
        }
    }

    String changeAvatarLabel() {
        switch (code) {
            case "zh": return "修改头像";
            case "ar": return "تغيير الصورة";
            case "fr": return "Changer l'avatar";
            case "de": return "Avatar ändern";
            default: return "Change avatar";
        }
    }

    String editDeviceInfoTitle() {
        switch (code) {
            case "zh": return "编辑设备信息";
            case "ar": return "تحرير معلومات الجهاز";
            case "fr": return "Modifier l'appareil";
            case "de": return "Geräteinfo bearbeiten";
            default: return "Edit device info";
        }
    }

    String avatarUpdated() {
        switch (code) {
            case "zh": return "头像已更新。";
            case "ar": return "تم تحديث الصورة.";
            case "fr": return "Avatar mis à jour.";
            case "de": return "Avatar aktualisiert.";
            default: return "Avatar updated.";
        }
    }

    String localNameSaved() {
        switch (code) {
            case "zh": return "设备名称已保存。";
            case "ar": return "تم حفظ اسم الجهاز.";
            case "fr": return "Nom de l'appareil enregistré.";
            case "de": return "Gerätename gespeichert.";
            default: return "Device name saved.";
        }
    }

    String avatarLabel() {
        switch (code) {
            case "zh": return "香氛机";
            case "ar": return "عطر";
            case "fr": return "Parfum";
            case "de": return "Duft";
            default: return "Aroma";
        }
    }
    /**
     * The permitted byte range appears as literal text in each branch, so a change to the allowed
     * name length must be edited into every language.
     */
    String renameProtocolNameInvalid(){switch(code){case"zh":return"机器名称需控制在 1-16 个 UTF-8 字节内。";case"ar":return"يجب أن يكون اسم الجهاز ضمن 1-16 بايت UTF-8.";case"fr":return"Le nom doit tenir dans 1 à 16 octets UTF-8.";case"de":return"Der Name muss 1 bis 16 UTF-8-Bytes verwenden.";default:return"Machine name must use 1-16 UTF-8 bytes.";}}
    String renameRequiresCurrentMachine(){switch(code){case"zh":return"请先连接这台机器，等待连接就绪后再改名，避免误改其他设备。";case"ar":return"اتصل بهذا الجهاز وانتظر جاهزية الاتصال قبل تغيير الاسم.";case"fr":return"Connectez d'abord cette machine et attendez que la connexion soit prête avant de la renommer.";case"de":return"Verbinden Sie zuerst dieses Gerät und warten Sie, bis die Verbindung bereit ist.";default:return"Connect this machine and wait until the connection is ready before renaming it.";}}
    String renameUnsupported(){switch(code){case"zh":return"这台机器不支持自定义蓝牙名。";case"ar":return"هذا الجهاز لا يدعم اسم Bluetooth مخصص.";case"fr":return"Cette machine ne prend pas en charge le nom Bluetooth personnalisé.";case"de":return"Dieses Gerät unterstützt keinen benutzerdefinierten Bluetooth-Namen.";default:return"This machine does not support a custom Bluetooth name.";}}
    String renameCommandSent(){switch(code){case"zh":return"改名请求已发送，可重新搜索确认是否生效。";case"ar":return"تم إرسال طلب تغيير الاسم. أعد البحث للتأكيد.";case"fr":return"Demande de renommage envoyée. Relancez la recherche pour confirmer.";case"de":return"Umbenennung gesendet. Mit neuer Suche bestätigen.";default:return"Rename request sent. Search again to confirm it took effect.";}}
    String sprayDurationLabel(){switch(code){case"zh":return"喷雾时长";case"ar":return"مدة الرش";case"fr":return"Durée de diffusion";case"de":return"Sprühdauer";default:return"Spray duration";}}
    String pauseDurationLabel(){switch(code){case"zh":return"停顿时长";case"ar":return"مدة التوقف";case"fr":return"Durée de pause";case"de":return"Pausendauer";default:return"Pause duration";}}
    String oilBottleLabel(){switch(code){case"zh":return"精油总量（ml）";case"ar":return"كمية الزيت (ml)";case"fr":return"Volume huile (ml)";case"de":return"Ölmenge (ml)";default:return"Oil volume (ml)";}}
    String oilPerHourLabel(){switch(code){case"zh":return"油耗（ml/H）";case"ar":return"زيت لكل ساعة (ml/H)";case"fr":return"Consommation (ml/H)";case"de":return"Verbrauch (ml/H)";default:return"Consumption (ml/H)";}}
    String oilRemainingLabel(){switch(code){case"zh":return"剩余精油量";case"ar":return"الزيت المتبقي";case"fr":return"Huile restante";case"de":return"Restöl";default:return"Remaining oil";}}
    String oilSettingsSaveLabel(){switch(code){case"zh":return"保存油量参数";case"ar":return"حفظ الزيت";case"fr":return"Enregistrer l'huile";case"de":return"Ölwerte speichern";default:return"Save oil settings";}}
    String oilSettingsSaved(){switch(code){case"zh":return"油量参数已保存，估算已刷新。";case"ar":return"تم حفظ إعدادات الزيت وتحديث التقدير.";case"fr":return"Réglages d'huile enregistrés et estimation mise à jour.";case"de":return"Ölwerte gespeichert, Schätzung aktualisiert.";default:return"Oil settings saved and estimate refreshed.";}}
    String oilSettingsInvalid(){switch(code){case"zh":return"请输入大于 0 的精油总量和油耗。";case"ar":return"أدخل كمية زيت ومعدل رش أكبر من 0.";case"fr":return"Saisissez un volume et une consommation supérieurs à 0.";case"de":return"Ölmenge und Verbrauch müssen größer als 0 sein.";default:return"Enter oil volume and consumption values greater than 0.";}}
    String scheduleValidationTitle(){switch(code){case"zh":return"时间段设置有误";case"ar":return"خطأ في الفترات";case"fr":return"Périodes invalides";case"de":return"Ungültige Zeiträume";default:return"Invalid periods";}}
    /**
     * Maps each AromaSchedule.StageOrderError to text. PERIOD_END_NOT_AFTER_START reuses
     * periodEndNotAfterStartMessage(0), which yields the generic wording without a period number,
     * and STAGE_THREE_REQUIRES_STAGE_TWO reuses stageThreeRequiresStageTwoMessage, so those texts
     * match wherever they appear. The two spacing errors carry their own wording with the
     * one-minute gap. Any other constant returns an empty string, and a null error throws
     * NullPointerException because a switch on an enum dereferences it.
     */
    String stageOrderMessage(AromaSchedule.StageOrderError error){switch(error){case PERIOD_END_NOT_AFTER_START:return periodEndNotAfterStartMessage(0);case STAGE_ONE_END_AFTER_STAGE_TWO_START:switch(code){case"zh":return"时间段 1 和时间段 2 太近：时间段 1 的结束时间必须至少早于时间段 2 的开始时间 1 分钟。";case"ar":return"يجب أن تسبق نهاية الفترة 1 بداية الفترة 2 بدقيقة واحدة على الأقل.";case"fr":return"La fin de la période 1 doit précéder le début de la période 2 d'au moins 1 minute.";case"de":return"Das Ende von Zeitraum 1 muss mindestens 1 Minute vor dem Start von Zeitraum 2 liegen.";default:return"Period 1 end must be at least 1 minute before period 2 start.";}case STAGE_THREE_REQUIRES_STAGE_TWO:return stageThreeRequiresStageTwoMessage();case STAGE_THREE_START_BEFORE_STAGE_TWO_END:switch(code){case"zh":return"时间段 2 和时间段 3 太近：时间段 2 的结束时间必须至少早于时间段 3 的开始时间 1 分钟。";case"ar":return"يجب أن تسبق نهاية الفترة 2 بداية الفترة 3 بدقيقة واحدة على الأقل.";case"fr":return"La fin de la période 2 doit précéder le début de la période 3 d'au moins 1 minute.";case"de":return"Das Ende von Zeitraum 2 muss mindestens 1 Minute vor dem Start von Zeitraum 3 liegen.";default:return"Period 2 end must be at least 1 minute before period 3 start.";}default:return"";}}
    /**
     * A period of 0 or less selects the generic sentence; a positive one is concatenated into the
     * text, e.g. 2 gives "Period 2 end must be later than its start." in English.
     */
    String periodEndNotAfterStartMessage(int period){if(period<=0){switch(code){case"zh":return"请检查已启用的时间段：结束时间必须晚于开始时间。";case"ar":return"يجب أن تكون نهاية الفترة المفعلة بعد بدايتها.";case"fr":return"La fin d'une période active doit être après son début.";case"de":return"Das Ende eines aktiven Zeitraums muss nach dem Start liegen.";default:return"Enabled period end must be later than its start.";}}switch(code){case"zh":return"时间段 "+period+" 的结束时间必须晚于开始时间。请调整后再保存。";case"ar":return"يجب أن تكون نهاية الفترة "+period+" بعد بدايتها.";case"fr":return"La fin de la période "+period+" doit être après son début.";case"de":return"Das Ende von Zeitraum "+period+" muss nach dem Start liegen.";default:return"Period "+period+" end must be later than its start.";}}
    String scheduleEchoMinuteUnsupportedMessage(){switch(code){case"zh":return"机器回显包含分钟，App 已按分钟同步机器返回的时间。";case"ar":return"تحتوي استجابة الجهاز على دقائق. تمت مزامنة وقت الجهاز بالدقائق.";case"fr":return"Le retour de la machine contient des minutes. L'app a synchronisé l'heure renvoyée à la minute.";case"de":return"Die Maschinenrückmeldung enthält Minuten. Die App hat die zurückgegebene Zeit minutengenau synchronisiert.";default:return"The machine returned minute values. The app synced the returned time with minute precision.";}}
    String scheduleReadbackNoFramesMessage(){switch(code){case"zh":return"未读取到完整机器参数，已进入手动设置模式；保存后会按当前草稿写入机器。";case"ar":return"لم يتم قراءة معلمات الجهاز الكاملة؛ تم تفعيل وضع الإعداد اليدوي وسيتم حفظ المسودة الحالية على الجهاز.";case"fr":return"Les paramètres complets n'ont pas été lus ; le mode manuel est activé et l'enregistrement écrira le brouillon actuel.";case"de":return"Vollständige Maschinenparameter wurden nicht gelesen; der manuelle Modus ist aktiv und Speichern schreibt den aktuellen Entwurf.";default:return"Complete machine parameters were not read; manual setup is enabled and saving will write the current draft.";}}
    String scheduleReadbackLoadingMessage(){switch(code){case"zh":return"正在读取机器完整参数...";case"ar":return"جار قراءة معلمات الجهاز الكاملة...";case"fr":return"Lecture des paramètres complets de la machine...";case"de":return"Vollständige Maschinenparameter werden gelesen...";default:return"Reading complete machine parameters...";}}
    String stageThreeRequiresStageTwoMessage(){switch(code){case"zh":return"时间段 3 已启用时，时间段 2 也需要启用。请启用时间段 2，或关闭时间段 3。";case"ar":return"لا يمكن تفعيل الفترة 3 عندما تكون الفترة 2 متوقفة.";case"fr":return"La période 3 ne peut pas être activée si la période 2 est désactivée.";case"de":return"Zeitraum 3 kann nicht aktiv sein, wenn Zeitraum 2 deaktiviert ist.";default:return"Period 3 cannot be enabled while period 2 is off.";}}
    String saveSuccessTitle(){switch(code){case"zh":return"已保存到 App";case"ar":return"تم الحفظ في التطبيق";case"fr":return"Enregistré dans l'app";case"de":return"In der App gespeichert";default:return"Saved in app";}}
    String saveSuccessMessage(){switch(code){case"zh":return"香薰设置已保存到 App；机器同步结果以底部状态为准。";case"ar":return"تم حفظ إعدادات العطر في التطبيق؛ تظهر نتيجة مزامنة الجهاز في شريط الحالة السفلي.";case"fr":return"Les réglages parfum sont enregistrés dans l'app ; le résultat de synchronisation machine apparaît en bas.";case"de":return"Die Duft-Einstellungen sind in der App gespeichert; das Synchronisierungsergebnis steht unten.";default:return"Scent settings are saved in the app; device sync status appears at the bottom.";}}
    /**
     * count is concatenated unformatted; Chinese puts it after the leading words and adds the unit
     * 台, while French, German and English lead with it, e.g. 4 gives "4 selected".
     */
    String selectedCount(int count){switch(code){case"zh":return"已选择 "+count+" 台";case"ar":return"تم اختيار "+count;case"fr":return count+" machines choisies";case"de":return count+" Geräte ausgewählt";default:return count+" selected";}}
    String machineCount(int count){switch(code){case"zh":return count+" 台机器";case"ar":return count+" أجهزة";case"fr":return count+" machines";case"de":return count+" Geräte";default:return count+" machines";}}
    /**
     * Each branch formats with its own Locale, so the decimal separator follows the language:
     * remaining 12.34 and total 30 give "About 12.3 ml / 30 ml remaining" with Locale.US but
     * "Environ 12,3 ml / 30 ml restants" with Locale.FRANCE. %.1f keeps one decimal for the
     * remainder, while %.0f rounds the total to a whole number.
     */
    String remainingDetail(double remainingMl,double totalMl){switch(code){case"zh":return String.format(Locale.CHINA,"剩余约 %.1f ml / %.0f ml",remainingMl,totalMl);case"ar":return String.format(Locale.US,"متبقي تقريبا %.1f ml / %.0f ml",remainingMl,totalMl);case"fr":return String.format(Locale.FRANCE,"Environ %.1f ml / %.0f ml restants",remainingMl,totalMl);case"de":return String.format(Locale.GERMANY,"Ca. %.1f ml / %.0f ml übrig",remainingMl,totalMl);default:return String.format(Locale.US,"About %.1f ml / %.0f ml remaining",remainingMl,totalMl);}}

    String feedbackDescriptionLabel() {
        switch (code) {
            case "zh": return "问题描述";
            case "ar": return "وصف المشكلة";
            case "fr": return "Description du problème";
            case "de": return "Problembeschreibung";
            default: return "Problem description";
        }
    }

    /**
     * The limit of 3 is literal text here and in feedbackChooseImages, while
     * feedbackImagesSelected and feedbackImageLimitReached take the maximum as a parameter, so
     * changing the limit needs edits in both kinds of method.
     */
    String feedbackImagesLabel() {
        switch (code) {
            case "zh": return "图片（最多 3 张）";
            case "ar": return "الصور (حتى 3)";
            case "fr": return "Images (3 maximum)";
            case "de": return "Bilder (max. 3)";
            default: return "Images (up to 3)";
        }
    }

    /**
     * A positive remaining shows how many more images are allowed; zero or a negative value shows
     * the limit-reached text instead. Example: 2 gives "Choose images (2 left)", 0 gives "3 image
     * limit reached".
     */
    String feedbackChooseImages(int remaining) {
        switch (code) {
            case "zh": return remaining > 0 ? "选择图片（还可选 " + remaining + " 张）" : "已达到 3 张上限";
            case "ar": return remaining > 0 ? "اختر الصور (" + remaining + " متبقية)" : "تم بلوغ الحد 3";
            case "fr": return remaining > 0 ? "Choisir des images (" + remaining + " restantes)" : "Limite de 3 atteinte";
            case "de": return remaining > 0 ? "Bilder wählen (" + remaining + " übrig)" : "Limit von 3 erreicht";
            default: return remaining > 0 ? "Choose images (" + remaining + " left)" : "3 image limit reached";
        }
    }

    String feedbackRemoveImage() {
        switch (code) {
            case "zh": return "删除";
            case "ar": return "حذف";
            case "fr": return "Suppr.";
            case "de": return "Entf.";
            default: return "Remove";
        }
    }

    String feedbackNoImages() {
        switch (code) {
            case "zh": return "尚未选择图片。";
            case "ar": return "لم يتم اختيار صور.";
            case "fr": return "Aucune image choisie.";
            case "de": return "Noch keine Bilder gewählt.";
            default: return "No images selected.";
        }
    }

    /**
     * Both numbers are concatenated as given, e.g. (2, 3) yields "2 / 3 images selected."; nothing
     * here checks selected against maximum.
     */
    String feedbackImagesSelected(int selected, int maximum) {
        switch (code) {
            case "zh": return "已选择 " + selected + " / " + maximum + " 张图片。";
            case "ar": return "تم اختيار " + selected + " / " + maximum + " صور.";
            case "fr": return selected + " / " + maximum + " images choisies.";
            case "de": return selected + " / " + maximum + " Bilder gewählt.";
            default: return selected + " / " + maximum + " images selected.";
        }
    }

    /**
     * maximum is inserted unformatted, so the sentence follows whatever limit the caller passes
     * rather than the fixed 3 in feedbackImagesLabel.
     */
    String feedbackImageLimitReached(int maximum) {
        switch (code) {
            case "zh": return "最多只能选择 " + maximum + " 张图片。";
            case "ar": return "يمكن اختيار " + maximum + " صور كحد أقصى.";
            case "fr": return maximum + " images maximum.";
            case "de": return "Maximal " + maximum + " Bilder.";
            default: return "You can select up to " + maximum + " images.";
        }
    }

    String feedbackUnsupportedImage() {
        switch (code) {
            case "zh": return "仅支持 JPEG、PNG 或 WebP 图片。";
            case "ar": return "تدعم الصور JPEG أو PNG أو WebP فقط.";
            case "fr": return "JPEG, PNG ou WebP uniquement.";
            case "de": return "Nur JPEG, PNG oder WebP werden unterstützt.";
            default: return "Only JPEG, PNG, or WebP images are supported.";
        }
    }

    String feedbackImageTooLarge() {
        switch (code) {
            case "zh": return "单张图片需小于或等于 5MB。";
            case "ar": return "يجب ألا تتجاوز كل صورة 5MB.";
            case "fr": return "Chaque image doit faire 5MB maximum.";
            case "de": return "Jedes Bild darf höchstens 5MB groß sein.";
            default: return "Each image must be 5MB or smaller.";
        }
    }

    String feedbackPickerUnavailable() {
        switch (code) {
            case "zh": return "无法打开系统图片选择器。";
            case "ar": return "تعذر فتح منتقي الصور.";
            case "fr": return "Impossible d'ouvrir le sélecteur d'images.";
            case "de": return "Die Bildauswahl konnte nicht geöffnet werden.";
            default: return "Could not open the image picker.";
        }
    }

    String feedbackSubmitting() {
        switch (code) {
            case "zh": return "正在提交反馈，请稍候。";
            case "ar": return "جار إرسال الملاحظات.";
            case "fr": return "Envoi du retour...";
            case "de": return "Feedback wird gesendet...";
            default: return "Sending feedback...";
        }
    }

    /**
     * A null or blank detail adds nothing; otherwise the trimmed detail follows after one space,
     * e.g. " HTTP 500 " gives "Feedback failed. Please try again. HTTP 500".
     */
    String feedbackSubmitFailed(String detail) {
        // Testing for null before calling trim keeps a null detail from throwing
        // NullPointerException.
        String suffix = detail == null || detail.trim().isEmpty() ? "" : " " + detail.trim();
        switch (code) {
            case "zh": return "反馈提交失败，请稍后重试。" + suffix;
            case "ar": return "فشل إرسال الملاحظات. حاول مرة أخرى." + suffix;
            case "fr": return "Échec de l'envoi. Réessayez." + suffix;
            case "de": return "Feedback konnte nicht gesendet werden. Bitte erneut versuchen." + suffix;
            default: return "Feedback failed. Please try again." + suffix;
        }
    }

    /**
     * Builds its suffix the same way as feedbackSubmitFailed, so a null or blank detail leaves the
     * sentence unchanged and any other detail is appended trimmed after one space.
     */
    String feedbackTextSavedAttachmentFailed(String detail) {
        String suffix = detail == null || detail.trim().isEmpty() ? "" : " " + detail.trim();
        switch (code) {
            case "zh": return "反馈文字已提交，图片上传失败，可重试图片上传。" + suffix;
            case "ar": return "تم إرسال النص، لكن فشل رفع الصور. يمكنك إعادة المحاولة." + suffix;
            case "fr": return "Le texte est envoyé, mais l'image a échoué. Vous pouvez réessayer." + suffix;
            case "de": return "Text gesendet, Bild-Upload fehlgeschlagen. Sie können es erneut versuchen." + suffix;
            default: return "Feedback text was submitted, but image upload failed. You can retry image upload." + suffix;
        }
    }

    String feedbackUnknownSize() {
        switch (code) {
            case "zh": return "大小未知";
            case "ar": return "حجم غير معروف";
            case "fr": return "Taille inconnue";
            case "de": return "Größe unbekannt";
            default: return "Unknown size";
        }
    }

    /**
     * Splits seconds into whole minutes and the remainder and omits a zero part: 45 gives "45
     * sec", 120 gives "2 min", 125 gives "2 min 5 sec", and 0 gives "0 sec" because the minute
     * test comes first. The local int s and the method s(Key) coexist because Java resolves method
     * names separately from variables.
     */
    String duration(int sec){int m=sec/60,s=sec%60;if(m<=0)return s+" "+s(Key.SECOND);if(s==0)return m+" "+s(Key.MINUTE);return m+" "+s(Key.MINUTE)+" "+s+" "+s(Key.SECOND);}
    // Maps raw Chinese BLE status messages to localized summary texts.
    String status(String raw){if(raw==null||raw.trim().isEmpty())return raw;if(containsAny(raw,"Notify 已开启","连接就绪","GATT 就绪"))return s(Key.STATUS_READY);if(containsAny(raw,"缺少蓝牙","扫描权限","定位权限","授权"))return s(Key.PERMISSION_WAIT);if(containsAny(raw,"蓝牙未开启","手机蓝牙未开启","蓝牙不可用或未开启"))return s(Key.BLUETOOTH_WAIT);if(containsAny(raw,"失败","拒绝","超时","未找到","没有可用","异常","不支持","未写入"))return s(Key.STATUS_FAILED);if(containsAny(raw,"设备已断开","断开"))return s(Key.STATUS_DISCONNECTED);if(containsAny(raw,"正在连接","自动连接","正在重置旧连接会话"))return s(Key.STATUS_CONNECTING);if(containsAny(raw,"发现候选设备","已扫描到设备"))return s(Key.SCANNED);if(raw.contains("已下发"))return s(Key.STATUS_SENT);if(raw.contains("扫描已停止"))return s(Key.STATUS_STOPPED);if(containsAny(raw,"正在扫描","BLE 扫描"))return s(Key.STATUS_SCANNING);if(containsAny(raw,"已连接，正在发现服务","发现服务","服务结构","服务","特征","兼容"))return s(Key.STATUS_SERVICE_DISCOVERY);return s(Key.STATUS_GENERIC);}

    /**
     * Returns true at the first needle found in raw and false when none match or no needles are
     * passed; raw must be non-null, which status guarantees by returning raw itself for null or
     * blank input. status calls this group by group and takes the first group that matches, so
     * order settles overlaps: "连接超时" contains "超时" and becomes STATUS_FAILED before the connecting
     * group is tested, and text with both a failure word and "断开" reports failure, not
     * disconnection.
     */
    private boolean containsAny(String raw,String... needles){for(String needle:needles)if(raw.contains(needle))return true;return false;}
    /**
     * Any code without a case here, including en, reads EN, so a language listed in CODES but
     * missing from this switch gets English from s(Key) even while its switch-based texts and
     * table rows are localized.
     */
    private String[] values(){switch(code){case"zh":return ZH;case"fr":return FR;case"de":return DE;default:return EN;}}
    /**
     * Code and label pair whose final fields are set only in the constructor; toString returns
     * just the label, so widgets that display toString show the language name, while code holds
     * the value fromCode accepts.
     */
    static final class LanguageOption{final String code,label;LanguageOption(String code,String label){this.code=code;this.label=label;}@Override public String toString(){return label;}}
}
