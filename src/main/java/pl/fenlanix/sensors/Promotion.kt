/*
 * Shares text through the system chooser and uses that to hand out a promotion key. send builds an
 * ACTION_SEND intent, lets the caller fill it in and starts a chooser for it. promotionKey picks
 * one key from a fixed list and sends it as plain text, with a subject and a message body that
 * both name the key.
 */
package pl.fenlanix.sensors

import android.content.Context
import android.content.Intent

/**
 * Returns the configured intent. The chooser starts only after configure runs, so any type and
 * extras set there are part of what is shared.
 */
fun Context.send(configure: Intent.() -> Unit) = Intent(Intent.ACTION_SEND).apply {
    configure(this)
    this@send.startActivity(Intent.createChooser(this, "send"))
}

/**
 * Holds one hundred keys. Each share picks one independently, so the same key can be sent more
 * than once.
 */
private val promotionKey = arrayOf(
        "PROMOTION_KEY_PLACEHOLDER_001",
        "PROMOTION_KEY_PLACEHOLDER_002",
        "PROMOTION_KEY_PLACEHOLDER_003",
        "PROMOTION_KEY_PLACEHOLDER_004",
        "PROMOTION_KEY_PLACEHOLDER_005",
        "PROMOTION_KEY_PLACEHOLDER_006",
        "PROMOTION_KEY_PLACEHOLDER_007",
        "PROMOTION_KEY_PLACEHOLDER_008",
        "PROMOTION_KEY_PLACEHOLDER_009",
        "PROMOTION_KEY_PLACEHOLDER_010",
        "PROMOTION_KEY_PLACEHOLDER_011",
        "PROMOTION_KEY_PLACEHOLDER_012",
        "PROMOTION_KEY_PLACEHOLDER_013",
        "PROMOTION_KEY_PLACEHOLDER_014",
        "PROMOTION_KEY_PLACEHOLDER_015",
        "PROMOTION_KEY_PLACEHOLDER_016",
        "PROMOTION_KEY_PLACEHOLDER_017",
        "PROMOTION_KEY_PLACEHOLDER_018",
        "PROMOTION_KEY_PLACEHOLDER_019",
        "PROMOTION_KEY_PLACEHOLDER_020",
        "PROMOTION_KEY_PLACEHOLDER_021",
        "PROMOTION_KEY_PLACEHOLDER_022",
        "PROMOTION_KEY_PLACEHOLDER_023",
        "PROMOTION_KEY_PLACEHOLDER_024",
        "PROMOTION_KEY_PLACEHOLDER_025",
        "PROMOTION_KEY_PLACEHOLDER_026",
        "PROMOTION_KEY_PLACEHOLDER_027",
        "PROMOTION_KEY_PLACEHOLDER_028",
        "PROMOTION_KEY_PLACEHOLDER_029",
        "PROMOTION_KEY_PLACEHOLDER_030",
        "PROMOTION_KEY_PLACEHOLDER_031",
        "PROMOTION_KEY_PLACEHOLDER_032",
        "PROMOTION_KEY_PLACEHOLDER_033",
        "PROMOTION_KEY_PLACEHOLDER_034",
        "PROMOTION_KEY_PLACEHOLDER_035",
        "PROMOTION_KEY_PLACEHOLDER_036",
        "PROMOTION_KEY_PLACEHOLDER_037",
        "PROMOTION_KEY_PLACEHOLDER_038",
        "PROMOTION_KEY_PLACEHOLDER_039",
        "PROMOTION_KEY_PLACEHOLDER_040",
        "PROMOTION_KEY_PLACEHOLDER_041",
        "PROMOTION_KEY_PLACEHOLDER_042",
        "PROMOTION_KEY_PLACEHOLDER_043",
        "PROMOTION_KEY_PLACEHOLDER_044",
        "PROMOTION_KEY_PLACEHOLDER_045",
        "PROMOTION_KEY_PLACEHOLDER_046",
        "PROMOTION_KEY_PLACEHOLDER_047",
        "PROMOTION_KEY_PLACEHOLDER_048",
        "PROMOTION_KEY_PLACEHOLDER_049",
        "PROMOTION_KEY_PLACEHOLDER_050",
        "PROMOTION_KEY_PLACEHOLDER_051",
        "PROMOTION_KEY_PLACEHOLDER_052",
        "PROMOTION_KEY_PLACEHOLDER_053",
        "PROMOTION_KEY_PLACEHOLDER_054",
        "PROMOTION_KEY_PLACEHOLDER_055",
        "PROMOTION_KEY_PLACEHOLDER_056",
        "PROMOTION_KEY_PLACEHOLDER_057",
        "PROMOTION_KEY_PLACEHOLDER_058",
        "PROMOTION_KEY_PLACEHOLDER_059",
        "PROMOTION_KEY_PLACEHOLDER_060",
        "PROMOTION_KEY_PLACEHOLDER_061",
        "PROMOTION_KEY_PLACEHOLDER_062",
        "PROMOTION_KEY_PLACEHOLDER_063",
        "PROMOTION_KEY_PLACEHOLDER_064",
        "PROMOTION_KEY_PLACEHOLDER_065",
        "PROMOTION_KEY_PLACEHOLDER_066",
        "PROMOTION_KEY_PLACEHOLDER_067",
        "PROMOTION_KEY_PLACEHOLDER_068",
        "PROMOTION_KEY_PLACEHOLDER_069",
        "PROMOTION_KEY_PLACEHOLDER_070",
        "PROMOTION_KEY_PLACEHOLDER_071",
        "PROMOTION_KEY_PLACEHOLDER_072",
        "PROMOTION_KEY_PLACEHOLDER_073",
        "PROMOTION_KEY_PLACEHOLDER_074",
        "PROMOTION_KEY_PLACEHOLDER_075",
        "PROMOTION_KEY_PLACEHOLDER_076",
        "PROMOTION_KEY_PLACEHOLDER_077",
        "PROMOTION_KEY_PLACEHOLDER_078",
        "PROMOTION_KEY_PLACEHOLDER_079",
        "PROMOTION_KEY_PLACEHOLDER_080",
        "PROMOTION_KEY_PLACEHOLDER_081",
        "PROMOTION_KEY_PLACEHOLDER_082",
        "PROMOTION_KEY_PLACEHOLDER_083",
        "PROMOTION_KEY_PLACEHOLDER_084",
        "PROMOTION_KEY_PLACEHOLDER_085",
        "PROMOTION_KEY_PLACEHOLDER_086",
        "PROMOTION_KEY_PLACEHOLDER_087",
        "PROMOTION_KEY_PLACEHOLDER_088",
        "PROMOTION_KEY_PLACEHOLDER_089",
        "PROMOTION_KEY_PLACEHOLDER_090",
        "PROMOTION_KEY_PLACEHOLDER_091",
        "PROMOTION_KEY_PLACEHOLDER_092",
        "PROMOTION_KEY_PLACEHOLDER_093",
        "PROMOTION_KEY_PLACEHOLDER_094",
        "PROMOTION_KEY_PLACEHOLDER_095",
        "PROMOTION_KEY_PLACEHOLDER_096",
        "PROMOTION_KEY_PLACEHOLDER_097",
        "PROMOTION_KEY_PLACEHOLDER_098",
        "PROMOTION_KEY_PLACEHOLDER_099",
        "PROMOTION_KEY_PLACEHOLDER_100")

/**
 * Inside this function the bare name promotionKey refers to the array property, because it is not
 * called.
 */
fun Context.promotionKey() = send {
    addCategory(Intent.CATEGORY_DEFAULT)
    // Declaring plain text lets the chooser offer apps that accept text shares.
    type = "text/plain"
    // The key is drawn once and reused through let, so the subject and the body always name the
    // same key.
    promotionKey.random().let {
        putExtra(Intent.EXTRA_SUBJECT, "Promotion Key $it")
        putExtra(Intent.EXTRA_TEXT, "Copy Promotion Key: $it,\nand past in Google Play Store\nhttps://play.google.com/store/apps/details?id=pl.fenlanix.sensors")
    }
}
