package com.melvonix.sps.contractor.android.view.form

import android.content.res.ColorStateList
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.Gson
import java.util.ArrayList

/**
 * PhoneForm is a FrameLayout that acts as its own TextWatcher, focus listener and touch listener,
 * so all three kinds of callbacks land on this one instance. Through FormProtocol<String?> it
 * exposes its value as a nullable String rather than as a Country.
 */
class PhoneForm: FrameLayout, FormProtocol<String?>, TextWatcher, View.OnFocusChangeListener,
        View.OnTouchListener {
    /**
     * The companion holds data shared by every PhoneForm. allCountries is parsed once per process
     * and reused by all instances rather than once per view.
     */
    companion object {
        /**
         * The JSON keys (name, dialCode, isoCountryCode, timeZoneIds) are matched to the fields of
         * Country by Gson when allCountries is first read. Under Gson's default name-based
         * mapping, renaming a key here or a field in Country silently leaves that field unset
         * instead of raising an error.
         */
        var COUNTRIES_JSON = """
[
    {
        "name": "Israel",
        "dialCode": "+972",
        "isoCountryCode": "IL",
        "timeZoneIds": ["Asia/Jerusalem"]
    },
    {
        "name": "Afghanistan",
        "dialCode": "+93",
        "isoCountryCode": "AF",
        "timeZoneIds": ["Asia/Kabul"]
    },
    {
        "name": "Albania",
        "dialCode": "+355",
        "isoCountryCode": "AL",
        "timeZoneIds": ["Europe/Tirane"]
    },
    {
        "name": "Algeria",
        "dialCode": "+213",
        "isoCountryCode": "DZ",
        "timeZoneIds": ["Africa/Algiers"]
    },
    {
        "name": "American Samoa",
        "dialCode": "+1684",
        "isoCountryCode": "AS",
        "timeZoneIds": ["Pacific/Pago_Pago"]
    },
    {
        "name": "Andorra",
        "dialCode": "+376",
        "isoCountryCode": "AD",
        "timeZoneIds": ["Europe/Andorra"]
    },
    {
        "name": "Angola",
        "dialCode": "+244",
        "isoCountryCode": "AO",
        "timeZoneIds": ["Africa/Luanda"]
    },
    {
        "name": "Anguilla",
        "dialCode": "+1264",
        "isoCountryCode": "AI",
        "timeZoneIds": ["America/Anguilla"]
    },
    {
        "name": "Antigua and Barbuda",
        "dialCode": "+1268",
        "isoCountryCode": "AG",
        "timeZoneIds": ["America/Antigua"]
    },
    {
        "name": "Argentina",
        "dialCode": "+54",
        "isoCountryCode": "AR",
        "timeZoneIds": ["America/Argentina/Buenos_Aires", "America/Argentina/Catamarca", "America/Argentina/Cordoba", "America/Argentina/Jujuy", "America/Argentina/La_Rioja", "America/Argentina/Mendoza", "America/Argentina/Rio_Gallegos", "America/Argentina/Salta", "America/Argentina/San_Juan", "America/Argentina/San_Luis", "America/Argentina/Tucuman", "America/Argentina/Ushuaia"]
    },
    {
        "name": "Armenia",
        "dialCode": "+374",
        "isoCountryCode": "AM",
        "timeZoneIds": ["Asia/Yerevan"]
    },
    {
        "name": "Aruba",
        "dialCode": "+297",
        "isoCountryCode": "AW",
        "timeZoneIds": ["America/Aruba"]
    },
    {
        "name": "Australia",
        "dialCode": "+61",
        "isoCountryCode": "AU",
        "timeZoneIds": ["Antarctica/Macquarie", "Australia/Adelaide", "Australia/Brisbane", "Australia/Broken_Hill", "Australia/Currie", "Australia/Darwin", "Australia/Eucla", "Australia/Hobart", "Australia/Lindeman", "Australia/Lord_Howe", "Australia/Melbourne", "Australia/Perth", "Australia/Sydney"]
    },
    {
        "name": "Austria",
        "dialCode": "+43",
        "isoCountryCode": "AT",
        "timeZoneIds": ["Europe/Vienna"]
    },
    {
        "name": "Azerbaijan",
        "dialCode": "+994",
        "isoCountryCode": "AZ",
        "timeZoneIds": ["Asia/Baku"]
    },
    {
        "name": "Bahamas",
        "dialCode": "+1242",
        "isoCountryCode": "BS",
        "timeZoneIds": ["America/Nassau"]
    },
    {
        "name": "Bahrain",
        "dialCode": "+973",
        "isoCountryCode": "BH",
        "timeZoneIds": ["Asia/Bahrain"]
    },
    {
        "name": "Bangladesh",
        "dialCode": "+880",
        "isoCountryCode": "BD",
        "timeZoneIds": ["Asia/Dhaka"]
    },
    {
        "name": "Barbados",
        "dialCode": "+1246",
        "isoCountryCode": "BB",
        "timeZoneIds": ["America/Barbados"]
    },
    {
        "name": "Belarus",
        "dialCode": "+375",
        "isoCountryCode": "BY",
        "timeZoneIds": ["Europe/Minsk"]
    },
    {
        "name": "Belgium",
        "dialCode": "+32",
        "isoCountryCode": "BE",
        "timeZoneIds": ["Europe/Brussels"]
    },
    {
        "name": "Belize",
        "dialCode": "+501",
        "isoCountryCode": "BZ",
        "timeZoneIds": ["America/Belize"]
    },
    {
        "name": "Benin",
        "dialCode": "+229",
        "isoCountryCode": "BJ",
        "timeZoneIds": ["Africa/Porto-Novo"]
    },
    {
        "name": "Bermuda",
        "dialCode": "+1441",
        "isoCountryCode": "BM",
        "timeZoneIds": ["Atlantic/Bermuda"]
    },
    {
        "name": "Bhutan",
        "dialCode": "+975",
        "isoCountryCode": "BT",
        "timeZoneIds": ["Asia/Thimphu"]
    },
    {
        "name": "Bosnia and Herzegovina",
        "dialCode": "+387",
        "isoCountryCode": "BA",
        "timeZoneIds": ["Europe/Sarajevo"]
    },
    {
        "name": "Botswana",
        "dialCode": "+267",
        "isoCountryCode": "BW",
        "timeZoneIds": ["Africa/Gabarone"]
    },
    {
        "name": "Brazil",
        "dialCode": "+55",
        "isoCountryCode": "BR",
        "timeZoneIds": ["America/Araguaina", "America/Bahia", "America/Belem", "America/Boa_Vista", "America/Campo_Grande", "America/Cuiaba", "America/Eirunepe", "America/Fortaleza", "America/Maceio", "America/Manaus", "America/Noronha", "America/Porto_Velho", "America/Recife", "America/Rio_Branco", "America/Santarem", "America/Sao_Paulo"]
    },
    {
        "name": "British Indian Ocean Territory",
        "dialCode": "+246",
        "isoCountryCode": "IO",
        "timeZoneIds": ["Indian/Chagos"]
    },
    {
        "name": "Bulgaria",
        "dialCode": "+359",
        "isoCountryCode": "BG",
        "timeZoneIds": ["Europe/Sofia"]
    },
    {
        "name": "Burkina Faso",
        "dialCode": "+226",
        "isoCountryCode": "BF",
        "timeZoneIds": ["Africa/Ouagadougou"]
    },
    {
        "name": "Burundi",
        "dialCode": "+257",
        "isoCountryCode": "BI",
        "timeZoneIds": ["Africa/Bujumbura"]
    },
    {
        "name": "Cambodia",
        "dialCode": "+855",
        "isoCountryCode": "KH",
        "timeZoneIds": ["Asia/Phnom_Penh"]
    },
    {
        "name": "Cameroon",
        "dialCode": "+237",
        "isoCountryCode": "CM",
        "timeZoneIds": ["Africa/Douala"]
    },
    {
        "name": "Canada",
        "dialCode": "+1",
        "isoCountryCode": "CA",
        "timeZoneIds": ["America/Atikokan", "America/Blanc-Sablon", "America/Cambridge_Bay", "America/Creston", "America/Dawson", "America/Dawson_Creek", "America/Edmonton", "America/Fort_Nelson", "America/Glace_Bay", "America/Goose_Bay", "America/Halifax", "America/Inuvik", "America/Iqualuit", "America/Moncton", "America/Nipigon", "America/Pangnirtung", "America/Rainy_River", "America/Rankin_Inlet", "America/Regina", "America/Resolute", "America/St_Johns", "America/Swift_Current", "America/Thunder_Bay", "America/Toronto", "America/Vancouver", "America/Whitehorse", "America/Winnipeg", "America/Yellowknife"]
    },
    {
        "name": "Cape Verde",
        "dialCode": "+238",
        "isoCountryCode": "CV",
        "timeZoneIds": ["America/Cape_Verde"]
    },
    {
        "name": "Cayman Islands",
        "dialCode": "+ 345",
        "isoCountryCode": "KY",
        "timeZoneIds": ["America/Cayman"]
    },
    {
        "name": "Central African Republic",
        "dialCode": "+236",
        "isoCountryCode": "CF",
        "timeZoneIds": ["Africa/Bangui"]
    },
    {
        "name": "Chad",
        "dialCode": "+235",
        "isoCountryCode": "TD",
        "timeZoneIds": ["Africa/Ndjamena"]
    },
    {
        "name": "Chile",
        "dialCode": "+56",
        "isoCountryCode": "CL",
        "timeZoneIds": ["America/Punta_Arenas", "America/Santiago", "Pacific/Easter"]
    },
    {
        "name": "China",
        "dialCode": "+86",
        "isoCountryCode": "CN",
        "timeZoneIds": ["Asia/Shanghai", "Asia/Urumqi"]
    },
    {
        "name": "Christmas Island",
        "dialCode": "+61",
        "isoCountryCode": "CX",
        "timeZoneIds": ["Indian/Christmas"]
    },
    {
        "name": "Colombia",
        "dialCode": "+57",
        "isoCountryCode": "CO",
        "timeZoneIds": ["America/Bogota"]
    },
    {
        "name": "Comoros",
        "dialCode": "+269",
        "isoCountryCode": "KM",
        "timeZoneIds": ["Indian/Comoro"]
    },
    {
        "name": "Congo",
        "dialCode": "+242",
        "isoCountryCode": "CG",
        "timeZoneIds": ["Africa/Lubumbashi", "Africa/Brazzaville"]
    },
    {
        "name": "Cook Islands",
        "dialCode": "+682",
        "isoCountryCode": "CK",
        "timeZoneIds": ["Pacific/Rarotonga"]
    },
    {
        "name": "Costa Rica",
        "dialCode": "+506",
        "isoCountryCode": "CR",
        "timeZoneIds": ["America/Costa_Rica"]
    },
    {
        "name": "Croatia",
        "dialCode": "+385",
        "isoCountryCode": "HR",
        "timeZoneIds": ["Europe/Zagreb"]
    },
    {
        "name": "Cuba",
        "dialCode": "+53",
        "isoCountryCode": "CU",
        "timeZoneIds": ["America/Havana"]
    },
    {
        "name": "Cyprus",
        "dialCode": "+357",
        "isoCountryCode": "CY",
        "timeZoneIds": ["Asia/Famagusta", "Asia/Nicosia"]
    },
    {
        "name": "Czech Republic",
        "dialCode": "+420",
        "isoCountryCode": "CZ",
        "timeZoneIds": ["Europe/Prague"]
    },
    {
        "name": "Denmark",
        "dialCode": "+45",
        "isoCountryCode": "DK",
        "timeZoneIds": ["Europe/Copenhagen"]
    },
    {
        "name": "Djibouti",
        "dialCode": "+253",
        "isoCountryCode": "DJ",
        "timeZoneIds": ["Africa/Djibouti"]
    },
    {
        "name": "Dominica",
        "dialCode": "+1767",
        "isoCountryCode": "DM",
        "timeZoneIds": ["America/Dominica"]
    },
    {
        "name": "Dominican Republic",
        "dialCode": "+1849",
        "isoCountryCode": "DO",
        "timeZoneIds": ["America/Santo_Domingo"]
    },
    {
        "name": "Ecuador",
        "dialCode": "+593",
        "isoCountryCode": "EC",
        "timeZoneIds": ["America/Guayaquil", "Pacific/Galapagos"]
    },
    {
        "name": "Egypt",
        "dialCode": "+20",
        "isoCountryCode": "EG",
        "timeZoneIds": ["Africa/Cairo"]
    },
    {
        "name": "El Salvador",
        "dialCode": "+503",
        "isoCountryCode": "SV",
        "timeZoneIds": ["America/El_Salvador"]
    },
    {
        "name": "Equatorial Guinea",
        "dialCode": "+240",
        "isoCountryCode": "GQ",
        "timeZoneIds": ["Africa/Malabo"]
    },
    {
        "name": "Eritrea",
        "dialCode": "+291",
        "isoCountryCode": "ER",
        "timeZoneIds": ["Africa/Asmara"]
    },
    {
        "name": "Estonia",
        "dialCode": "+372",
        "isoCountryCode": "EE",
        "timeZoneIds": ["Europe/Tallinn"]
    },
    {
        "name": "Ethiopia",
        "dialCode": "+251",
        "isoCountryCode": "ET",
        "timeZoneIds": ["Africa/Addis_Ababa"]
    },
    {
        "name": "Faroe Islands",
        "dialCode": "+298",
        "isoCountryCode": "FO",
        "timeZoneIds": ["Atlantic/Faroe"]
    },
    {
        "name": "Fiji",
        "dialCode": "+679",
        "isoCountryCode": "FJ",
        "timeZoneIds": ["Pacific/Fiji"]
    },
    {
        "name": "Finland",
        "dialCode": "+358",
        "isoCountryCode": "FI",
        "timeZoneIds": ["Europe/Helsinki"]
    },
    {
        "name": "France",
        "dialCode": "+33",
        "isoCountryCode": "FR",
        "timeZoneIds": ["Europe/Paris"]
    },
    {
        "name": "French Guiana",
        "dialCode": "+594",
        "isoCountryCode": "GF",
        "timeZoneIds": ["America/Cayenne"]
    },
    {
        "name": "French Polynesia",
        "dialCode": "+689",
        "isoCountryCode": "PF",
        "timeZoneIds": ["Pacific/Gambier", "Pacific/Marquesas", "Pacific/Tahiti"]
    },
    {
        "name": "Gabon",
        "dialCode": "+241",
        "isoCountryCode": "GA",
        "timeZoneIds": ["Africa/Libreville"]
    },
    {
        "name": "Gambia",
        "dialCode": "+220",
        "isoCountryCode": "GM",
        "timeZoneIds": ["Africa/Banjul"]
    },
    {
        "name": "Georgia",
        "dialCode": "+995",
        "isoCountryCode": "GE",
        "timeZoneIds": ["Asia/Tbilisi"]
    },
    {
        "name": "Germany",
        "dialCode": "+49",
        "isoCountryCode": "DE",
        "timeZoneIds": ["Europe/Berlin", "Europe/Busingen"]
    },
    {
        "name": "Ghana",
        "dialCode": "+233",
        "isoCountryCode": "GH",
        "timeZoneIds": ["Africa/Accra"]
    },
    {
        "name": "Gibraltar",
        "dialCode": "+350",
        "isoCountryCode": "GI",
        "timeZoneIds": ["Europe/Gibraltar"]
    },
    {
        "name": "Greece",
        "dialCode": "+30",
        "isoCountryCode": "GR",
        "timeZoneIds": ["Europe/Athens"]
    },
    {
        "name": "Greenland",
        "dialCode": "+299",
        "isoCountryCode": "GL",
        "timeZoneIds": ["America/Danmarkshavn", "America/Godthab", "America/Scoresbysund", "America/Thule"]
    },
    {
        "name": "Grenada",
        "dialCode": "+1473",
        "isoCountryCode": "GD",
        "timeZoneIds": ["America/Grenada"]
    },
    {
        "name": "Guadeloupe",
        "dialCode": "+590",
        "isoCountryCode": "GP",
        "timeZoneIds": ["America/Guadeloupe"]
    },
    {
        "name": "Guam",
        "dialCode": "+1671",
        "isoCountryCode": "GU",
        "timeZoneIds": ["Pacific/Guam"]
    },
    {
        "name": "Guatemala",
        "dialCode": "+502",
        "isoCountryCode": "GT",
        "timeZoneIds": ["America/Guatemala"]
    },
    {
        "name": "Guinea",
        "dialCode": "+224",
        "isoCountryCode": "GN",
        "timeZoneIds": ["Africa/Conakry"]
    },
    {
        "name": "Guinea-Bissau",
        "dialCode": "+245",
        "isoCountryCode": "GW",
        "timeZoneIds": ["Africa/Bissau"]
    },
    {
        "name": "Guyana",
        "dialCode": "+595",
        "isoCountryCode": "GY",
        "timeZoneIds": ["America/Guyanaz"]
    },
    {
        "name": "Haiti",
        "dialCode": "+509",
        "isoCountryCode": "HT",
        "timeZoneIds": ["America/Port-au-Prince"]
    },
    {
        "name": "Honduras",
        "dialCode": "+504",
        "isoCountryCode": "HN",
        "timeZoneIds": ["America/Tegucigalpa"]
    },
    {
        "name": "Hungary",
        "dialCode": "+36",
        "isoCountryCode": "HU",
        "timeZoneIds": ["Europe/Budapest"]
    },
    {
        "name": "Iceland",
        "dialCode": "+354",
        "isoCountryCode": "IS",
        "timeZoneIds": ["Atlantic/Reykjavik"]
    },
    {
        "name": "India",
        "dialCode": "+91",
        "isoCountryCode": "IN",
        "timeZoneIds": ["Asia/Kolkata"]
    },
    {
        "name": "Indonesia",
        "dialCode": "+62",
        "isoCountryCode": "ID",
        "timeZoneIds": ["Asia/Jakarta", "Asia/Jayapura", "Asia/Makassar", "Asia/Pontianak"]
    },
    {
        "name": "Iraq",
        "dialCode": "+964",
        "isoCountryCode": "IQ",
        "timeZoneIds": ["Asia/Baghdad"]
    },
    {
        "name": "Ireland",
        "dialCode": "+353",
        "isoCountryCode": "IE",
        "timeZoneIds": ["Europe/Dublin"]
    },
    {
        "name": "Israel",
        "dialCode": "+972",
        "isoCountryCode": "IL"
    },
    {
        "name": "Italy",
        "dialCode": "+39",
        "isoCountryCode": "IT",
        "timeZoneIds": ["Europe/Rome"]
    },
    {
        "name": "Jamaica",
        "dialCode": "+1876",
        "isoCountryCode": "JM",
        "timeZoneIds": ["America/Jamaica"]
    },
    {
        "name": "Japan",
        "dialCode": "+81",
        "isoCountryCode": "JP",
        "timeZoneIds": ["Asia/Tokyo"]
    },
    {
        "name": "Jordan",
        "dialCode": "+962",
        "isoCountryCode": "JO",
        "timeZoneIds": ["Asia/Amman"]
    },
    {
        "name": "Kazakhstan",
        "dialCode": "+7 7",
        "isoCountryCode": "KZ",
        "timeZoneIds": ["Asia/Almaty", "Asia/Aqtau", "Asia/Aqtobe", "Asia/Atyrau", "Asia/Oral", "Asia/Qostanay", "Asia/Qyzylorda"]
    },
    {
        "name": "Kenya",
        "dialCode": "+254",
        "isoCountryCode": "KE",
        "timeZoneIds": ["Africa/Nairobi"]
    },
    {
        "name": "Kiribati",
        "dialCode": "+686",
        "isoCountryCode": "KI",
        "timeZoneIds": ["Pacific/Enderbury", "Pacific/Kiritimati", "Pacific/Tarawa"]
    },
    {
        "name": "Kuwait",
        "dialCode": "+965",
        "isoCountryCode": "KW",
        "timeZoneIds": ["Asia/Kuwait"]
    },
    {
        "name": "Kyrgyzstan",
        "dialCode": "+996",
        "isoCountryCode": "KG",
        "timeZoneIds": ["Asia/Bishkek"]
    },
    {
        "name": "Latvia",
        "dialCode": "+371",
        "isoCountryCode": "LV",
        "timeZoneIds": ["Europe/Riga"]
    },
    {
        "name": "Lebanon",
        "dialCode": "+961",
        "isoCountryCode": "LB",
        "timeZoneIds": ["Asia/Beirut"]
    },
    {
        "name": "Lesotho",
        "dialCode": "+266",
        "isoCountryCode": "LS",
        "timeZoneIds": ["Africa/Maseru"]
    },
    {
        "name": "Liberia",
        "dialCode": "+231",
        "isoCountryCode": "LR",
        "timeZoneIds": ["Africa/Monrovia"]
    },
    {
        "name": "Liechtenstein",
        "dialCode": "+423",
        "isoCountryCode": "LI",
        timeZoneIds": ["Europe/Vaduz"]
    },
    {
        "name": "Lithuania",
        "dialCode": "+370",
        "isoCountryCode": "LT",
        "timeZoneIds": ["Europe/Vilnius"]
    },
    {
        "name": "Luxembourg",
        "dialCode": "+352",
        "isoCountryCode": "LU",
        "timeZoneIds": ["Europe/Luxembourg"]
    },
    {
        "name": "Madagascar",
        "dialCode": "+261",
        "isoCountryCode": "MG",
        "timeZoneIds": ["Indian/Antananarivo"]
    },
    {
        "name": "Malawi",
        "dialCode": "+265",
        "isoCountryCode": "MW",
        "timeZoneIds": ["Africa/Blantyre"]
    },
    {
        "name": "Malaysia",
        "dialCode": "+60",
        "isoCountryCode": "MY",
        "timeZoneIds": ["Asia/Kuala_Lumpur", "Asia/Kuching"]
    },
    {
        "name": "Maldives",
        "dialCode": "+960",
        "isoCountryCode": "MV",
        "timeZoneIds": ["Indian/Maldives"]
    },
    {
        "name": "Mali",
        "dialCode": "+223",
        "isoCountryCode": "ML",
        "timeZoneIds": ["Africa/Bamako"]
    },
    {
        "name": "Malta",
        "dialCode": "+356",
        "isoCountryCode": "MT",
        "timeZoneIds": ["Europe/Malta"]
    },
    {
        "name": "Marshall Islands",
        "dialCode": "+692",
        "isoCountryCode": "MH",
        "timeZoneIds": ["Pacific/Kwajalein", "Pacific/Majuro"]
    },
    {
        "name": "Martinique",
        "dialCode": "+596",
        "isoCountryCode": "MQ",
        "timeZoneIds": ["America/Martinique"]
    },
    {
        "name": "Mauritania",
        "dialCode": "+222",
        "isoCountryCode": "MR",
        "timeZoneIds": ["Africa/Nouakchott"]
    },
    {
        "name": "Mauritius",
        "dialCode": "+230",
        "isoCountryCode": "MU",
        "timeZoneIds": ["Indian/Mauritius"]
    },
    {
        "name": "Mayotte",
        "dialCode": "+262",
        "isoCountryCode": "YT",
        "timeZoneIds": ["Indian/Mayotte"]
    },
    {
        "name": "Mexico",
        "dialCode": "+52",
        "isoCountryCode": "MX",
        "timeZoneIds": ["America/Bahia_Banderas", "America/Cancun", "America/Chihuahua", "America/Hermosillo", "America/Matamoros", "America/Mazatlan", "America/Merida", "America/Mexico_City", "America/Monterrey", "America/Ojinaga", "America/Tijuana"]
    },
    {
        "name": "Monaco",
        "dialCode": "+377",
        "isoCountryCode": "MC",
        "timeZoneIds": ["Europe/Monaco"]
    },
    {
        "name": "Mongolia",
        "dialCode": "+976",
        "isoCountryCode": "MN",
        "timeZoneIds": ["Asia/Choibalsan", "Asia/Hovd", "Asia/Ulaanbaatar"]
    },
    {
        "name": "Montenegro",
        "dialCode": "+382",
        "isoCountryCode": "ME",
        "timeZoneIds": ["Europe/Podgorica"]
    },
    {
        "name": "Montserrat",
        "dialCode": "+1664",
        "isoCountryCode": "MS",
        "timeZoneIds": ["America/Montserrat"]
    },
    {
        "name": "Morocco",
        "dialCode": "+212",
        "isoCountryCode": "MA",
        "timeZoneIds": ["Africa/Casablanca"]
    },
    {
        "name": "Myanmar",
        "dialCode": "+95",
        "isoCountryCode": "MM",
        "timeZoneIds": ["Asia/Yangon"]
    },
    {
        "name": "Namibia",
        "dialCode": "+264",
        "isoCountryCode": "NA",
        "timeZoneIds": ["Africa/Windhoek"]
    },
    {
        "name": "Nauru",
        "dialCode": "+674",
        "isoCountryCode": "NR",
        "timeZoneIds": ["Pacific/Nauru"]
    },
    {
        "name": "Nepal",
        "dialCode": "+977",
        "isoCountryCode": "NP",
        "timeZoneIds": ["Asia/Kathmandu"]
    },
    {
        "name": "Netherlands",
        "dialCode": "+31",
        "isoCountryCode": "NL",
        "timeZoneIds": ["Europe/Amsterdam"]
    },
    {
        "name": "Netherlands Antilles",
        "dialCode": "+599",
        "isoCountryCode": "AN"
    },
    {
        "name": "New Caledonia",
        "dialCode": "+687",
        "isoCountryCode": "NC",
        "timeZoneIds": ["Pacific/Noumea"]
    },
    {
        "name": "New Zealand",
        "dialCode": "+64",
        "isoCountryCode": "NZ",
        "timeZoneIds": ["Pacific/Auckland", "Pacific/Chatham"]
    },
    {
        "name": "Nicaragua",
        "dialCode": "+505",
        "isoCountryCode": "NI",
        "timeZoneIds": ["America/Managua"]
    },
    {
        "name": "Niger",
        "dialCode": "+227",
        "isoCountryCode": "NE",
        "timeZoneIds": ["Africa/Niamey"]
    },
    {
        "name": "Nigeria",
        "dialCode": "+234",
        "isoCountryCode": "NG",
        "timeZoneIds": ["Africa/Lagos"]
    },
    {
        "name": "Niue",
        "dialCode": "+683",
        "isoCountryCode": "NU",
        "timeZoneIds": ["Pacific/Niue"]
    },
    {
        "name": "Norfolk Island",
        "dialCode": "+672",
        "isoCountryCode": "NF",
        "timeZoneIds": ["Pacific/Norfolk"]
    },
    {
        "name": "Northern Mariana Islands",
        "dialCode": "+1670",
        "isoCountryCode": "MP",
        "timeZoneIds": ["Pacific/Saipan"]
    },
    {
        "name": "Norway",
        "dialCode": "+47",
        "isoCountryCode": "NO",
        "timeZoneIds": ["Europe/Oslo"]
    },
    {
        "name": "Oman",
        "dialCode": "+968",
        "isoCountryCode": "OM",
        "timeZoneIds": ["Asia/Muscat"]
    },
    {
        "name": "Pakistan",
        "dialCode": "+92",
        "isoCountryCode": "PK",
        "timeZoneIds": ["Asia/Karachi"]
    },
    {
        "name": "Palau",
        "dialCode": "+680",
        "isoCountryCode": "PW",
        "timeZoneIds": ["Pacific/Palau"]
    },
    {
        "name": "Panama",
        "dialCode": "+507",
        "isoCountryCode": "PA",
        "timeZoneIds": ["America/Panama"]
    },
    {
        "name": "Papua New Guinea",
        "dialCode": "+675",
        "isoCountryCode": "PG",
        "timeZoneIds": ["Pacific/Bougainville", "Pacific/Port_Moresby"]
    },
    {
        "name": "Paraguay",
        "dialCode": "+595",
        "isoCountryCode": "PY",
        "timeZoneIds": ["America/Asuncion"]
    },
    {
        "name": "Peru",
        "dialCode": "+51",
        "isoCountryCode": "PE",
        "timeZoneIds": ["America/Lima"]
    },
    {
        "name": "Philippines",
        "dialCode": "+63",
        "isoCountryCode": "PH",
        "timeZoneIds": ["Asia/Manila"]
    },
    {
        "name": "Poland",
        "dialCode": "+48",
        "isoCountryCode": "PL",
        "timeZoneIds": ["Europe/Warsaw"]
    },
    {
        "name": "Portugal",
        "dialCode": "+351",
        "isoCountryCode": "PT",
        "timeZoneIds": ["Atlantic/Azores", "Atlantic/Madeira", "Europe/Lisbon"]
    },
    {
        "name": "Puerto Rico",
        "dialCode": "+1939",
        "isoCountryCode": "PR",
        "timeZoneIds": ["America/Puerto_Rico"]
    },
    {
        "name": "Qatar",
        "dialCode": "+974",
        "isoCountryCode": "QA",
        "timeZoneIds": ["Asia/Qatar"]
    },
    {
        "name": "Romania",
        "dialCode": "+40",
        "isoCountryCode": "RO",
        "timeZoneIds": ["Europe/Bucharest"]
    },
    {
        "name": "Rwanda",
        "dialCode": "+250",
        "isoCountryCode": "RW",
        "timeZoneIds": ["Africa/Kigali"]
    },
    {
        "name": "Samoa",
        "dialCode": "+685",
        "isoCountryCode": "WS",
        "timeZoneIds": ["Pacific/Apia"]
    },
    {
        "name": "San Marino",
        "dialCode": "+378",
        "isoCountryCode": "SM",
        "timeZoneIds": ["Europe/San_Marino"]
    },
    {
        "name": "Saudi Arabia",
        "dialCode": "+966",
        "isoCountryCode": "SA",
        "timeZoneIds": ["Asia/Riyadh"]
    },
    {
        "name": "Senegal",
        "dialCode": "+221",
        "isoCountryCode": "SN",
        "timeZoneIds": ["Africa/Dakar"]
    },
    {
        "name": "Serbia",
        "dialCode": "+381",
        "isoCountryCode": "RS",
        "timeZoneIds": ["Europe/Belgrade"]
    },
    {
        "name": "Seychelles",
        "dialCode": "+248",
        "isoCountryCode": "SC",
        "timeZoneIds": ["Indian/Mahe"]
    },
    {
        "name": "Sierra Leone",
        "dialCode": "+232",
        "isoCountryCode": "SL",
        "timeZoneIds": ["Africa/Freetown"]
    },
    {
        "name": "Singapore",
        "dialCode": "+65",
        "isoCountryCode": "SG",
        "timeZoneIds": ["Asia/Singapore"]
    },
    {
        "name": "Slovakia",
        "dialCode": "+421",
        "isoCountryCode": "SK",
        "timeZoneIds": ["Europe/Bratislava"]
    },
    {
        "name": "Slovenia",
        "dialCode": "+386",
        "isoCountryCode": "SI",
        "timeZoneIds": ["Europe/Ljubljana"]
    },
    {
        "name": "Solomon Islands",
        "dialCode": "+677",
        "isoCountryCode": "SB",
        "timeZoneIds": ["Pacific/Guadalcanal"]
    },
    {
        "name": "South Africa",
        "dialCode": "+27",
        "isoCountryCode": "ZA",
        "timeZoneIds": ["Africa/Johannesburg"]
    },
    {
        "name": "South Georgia and the South Sandwich Islands",
        "dialCode": "+500",
        "isoCountryCode": "GS",
        "timeZoneIds": ["Atlantic/South_Georgia"]
    },
    {
        "name": "Spain",
        "dialCode": "+34",
        "isoCountryCode": "ES",
        "timeZoneIds": ["Africa/Ceuta", "Atlantic/Canary", "Europe/Madrid"]
    },
    {
        "name": "Sri Lanka",
        "dialCode": "+94",
        "isoCountryCode": "LK",
        "timeZoneIds": ["Asia/Colombo"]
    },
    {
        "name": "Sudan",
        "dialCode": "+249",
        "isoCountryCode": "SD",
        "timeZoneIds": ["Africa/Khartoum"]
    },
    {
        "name": "Suriname",
        "dialCode": "+597",
        "isoCountryCode": "SR",
        "timeZoneIds": ["America/Paramaribo"]
    },
    {
        "name": "Swaziland",
        "dialCode": "+268",
        "isoCountryCode": "SZ",
        "timeZoneIds": ["Africa/Mbabane"]
    },
    {
        "name": "Sweden",
        "dialCode": "+46",
        "isoCountryCode": "SE",
        "timeZoneIds": ["Europe/Stockholm"]
    },
    {
        "name": "Switzerland",
        "dialCode": "+41",
        "isoCountryCode": "CH",
        "timeZoneIds": ["Europe/Zurich"]
    },
    {
        "name": "Tajikistan",
        "dialCode": "+992",
        "isoCountryCode": "TJ",
        "timeZoneIds": ["Asia/Dushanbe"]
    },
    {
        "name": "Thailand",
        "dialCode": "+66",
        "isoCountryCode": "TH",
        "timeZoneIds": ["Asia/Bangkok"]
    },
    {
        "name": "Togo",
        "dialCode": "+228",
        "isoCountryCode": "TG",
        "timeZoneIds": ["Africa/Lome"]
    },
    {
        "name": "Tokelau",
        "dialCode": "+690",
        "isoCountryCode": "TK",
        "timeZoneIds": ["Pacific/Fakaofo"]
    },
    {
        "name": "Tonga",
        "dialCode": "+676",
        "isoCountryCode": "TO",
        "timeZoneIds": ["Pacific/Tongatapu"]
    },
    {
        "name": "Trinidad and Tobago",
        "dialCode": "+1868",
        "isoCountryCode": "TT",
        "timeZoneIds": ["America/Port_of_Spain"]
    },
    {
        "name": "Tunisia",
        "dialCode": "+216",
        "isoCountryCode": "TN",
        "timeZoneIds": "Africa/Tunis"
    },
    {
        "name": "Turkey",
        "dialCode": "+90",
        "isoCountryCode": "TR",
        "timeZoneIds": ["Europe/Istanbul"]
    },
    {
        "name": "Turkmenistan",
        "dialCode": "+993",
        "isoCountryCode": "TM",
        "timeZoneIds": ["Asia/Ashgabat"]
    },
    {
        "name": "Turks and Caicos Islands",
        "dialCode": "+1649",
        "isoCountryCode": "TC",
        "timeZomeIds": ["America/Grand_Turk"]
    },
    {
        "name": "Tuvalu",
        "dialCode": "+688",
        "isoCountryCode": "TV",
        "timeZoneIds": ["Pacific/Funafuti"]
    },
    {
        "name": "Uganda",
        "dialCode": "+256",
        "isoCountryCode": "UG",
        "timeZoneIds": ["Africa/Kampala"]
    },
    {
        "name": "Ukraine",
        "dialCode": "+380",
        "isoCountryCode": "UA",
        "timeZoneIds": ["Europe/Kiev", "Europe/Simferopol", "Europe/Uzhgorod", "Europe/Zaporozhye"]
    },
    {
        "name": "United Arab Emirates",
        "dialCode": "+971",
        "isoCountryCode": "AE",
        "timeZoneIds": ["Asia/Dubai"]
    },
    {
        "name": "United Kingdom",
        "dialCode": "+44",
        "isoCountryCode": "GB",
        "timeZoneIds": ["Europe/London"]
    },
    {
        "name": "United States",
        "dialCode": "+1",
        "isoCountryCode": "US",
        "timeZoneIds": [
            "America/Adak",
            "America/Anchorage",
            "America/Boise",
            "America/Chicago",
            "America/Denver",
            "America/Detroit",
            "America/Indiana/Indianapolis",
            "America/Indiana/Knox",
            "America/Indiana/Marengo",
            "America/Indiana/Petersburg",
            "America/Indiana/Tell_City",
            "America/Indiana/Vevay",
            "America/Indiana/Vincennes",
            "America/Indiana/Winamac",
            "America/Juneau",
            "America/Kentucky/Louisville",
            "America/Kentucky/Monticello",
            "America/Los_Angeles",
            "America/Menominee",
            "America/Metlakatla",
            "America/New_York",
            "America/Nome",
            "America/North_Dakota/Beulah",
            "America/North_Dakota/Center",
            "America/North_Dakota/New_Salem",
            "America/Phoenix",
            "America/Sitka",
            "America/Yakutat",
            "Pacific/Honolulu"
        ]
    },
    {
        "name": "Uruguay",
        "dialCode": "+598",
        "isoCountryCode": "UY",
        "timeZoneIds": ["America/Montevideo"]
    },
    {
        "name": "Uzbekistan",
        "dialCode": "+998",
        "isoCountryCode": "UZ",
        "timeZoneIds": ["Asia/Samarkand", "Asia/Tashkent"]
    },
    {
        "name": "Vanuatu",
        "dialCode": "+678",
        "isoCountryCode": "VU",
        "timeZoneIds": ["Pacific/Efate"]
    },
    {
        "name": "Wallis and Futuna",
        "dialCode": "+681",
        "isoCountryCode": "WF",
        "timeZoneIds": ["Pacific/Wallis"]
    },
    {
        "name": "Yemen",
        "dialCode": "+967",
        "isoCountryCode": "YE",
        "timeZoneIds": ["Asia/Aden"]
    },
    {
        "name": "Zambia",
        "dialCode": "+260",
        "isoCountryCode": "ZM",
        "timeZoneIds": ["Africa/Lusaka"]
    },
    {
        "name": "Zimbabwe",
        "dialCode": "+263",
        "isoCountryCode": "ZW",
        "timeZoneIds": ["Africa/Harare"]
    },
    {
        "name": "Bolivia, Plurinational State of",
        "dialCode": "+591",
        "isoCountryCode": "BO",
        "timeZoneIds": ["America/La_Paz"]
    },
    {
        "name": "Brunei Darussalam",
        "dialCode": "+673",
        "isoCountryCode": "BN",
        "timeZoneIds": ["Asia/Brunei"]
    },
    {
        "name": "Cocos (Keeling) Islands",
        "dialCode": "+61",
        "isoCountryCode": "CC",
        "timeZoneIds": ["Indian/Cocos"]
    },
    {
        "name": "Congo, The Democratic Republic of the",
        "dialCode": "+243",
        "isoCountryCode": "CD",
        "timeZoneIds": ["Africa/Kinshasa"]
    },
    {
        "name": "Cote d'Ivoire",
        "dialCode": "+225",
        "isoCountryCode": "CI",
        "timeZoneIds": ["Africa/Abidjan"]
    },
    {
        "name": "Falkland Islands (Malvinas)",
        "dialCode": "+500",
        "isoCountryCode": "FK",
        "timeZoneIds": ["Atlantic/Stanley"]
    },
    {
        "name": "Guernsey",
        "dialCode": "+44",
        "isoCountryCode": "GG",
        "timeZoneIds": ["Europe/Guernsey"]
    },
    {
        "name": "Holy See (Vatican City State)",
        "dialCode": "+379",
        "isoCountryCode": "VA",
        "timeZoneIds": ["Europe/Vatican"]
    },
    {
        "name": "Hong Kong",
        "dialCode": "+852",
        "isoCountryCode": "HK",
        "timeZoneIds": ["Asia/Hong_Kong"]
    },
    {
        "name": "Iran, Islamic Republic of",
        "dialCode": "+98",
        "isoCountryCode": "IR",
        "timeZoneIds": ["Asia/Tehran"]
    },
    {
        "name": "Isle of Man",
        "dialCode": "+44",
        "isoCountryCode": "IM",
        "timeZoneIds": ["Europe/Isle_of_Man"]
    },
    {
        "name": "Jersey",
        "dialCode": "+44",
        "isoCountryCode": "JE",
        "timeZoneIds": ["Europe/Jersey"]
    },
    {
        "name": "Korea, Democratic People's Republic of",
        "dialCode": "+850",
        "isoCountryCode": "KP",
        "timeZoneIds": ["Asia/Pyongyang"]
    },
    {
        "name": "Korea, Republic of",
        "dialCode": "+82",
        "isoCountryCode": "KR",
        "timeZoneIds": ["Asia/Seoul"]
    },
    {
        "name": "Lao People's Democratic Republic",
        "dialCode": "+856",
        "isoCountryCode": "LA",
        "timeZoneIds": ["Asia/Vientiane"]
    },
    {
        "name": "Libyan Arab Jamahiriya",
        "dialCode": "+218",
        "isoCountryCode": "LY",
        "timeZoneIds": ["Africa/Tripoli"]
    },
    {
        "name": "Macao",
        "dialCode": "+853",
        "isoCountryCode": "MO",
        "timeZoneIds": ["Asia/Macau"]
    },
    {
        "name": "Macedonia, The Former Yugoslav Republic of",
        "dialCode": "+389",
        "isoCountryCode": "MK",
        "timeZoneIds": ["Europe/Skopje"]
    },
    {
        "name": "Micronesia, Federated States of",
        "dialCode": "+691",
        "isoCountryCode": "FM",
        "timeZoneIds": ["Pacific/Chuuk", "Pacific/Kosrae", "Pacific/Pohnpei"]
    },
    {
        "name": "Moldova, Republic of",
        "dialCode": "+373",
        "isoCountryCode": "MD",
        "timeZoneIds": ["Europe/Chisinau"]
    },
    {
        "name": "Mozambique",
        "dialCode": "+258",
        "isoCountryCode": "MZ",
        "timeZoneIds": ["Africa/Maputo"]
    },
    {
        "name": "Palestinian Territory, Occupied",
        "dialCode": "+970",
        "isoCountryCode": "PS",
        "timeZoneIds": ["Asia/Gaza", "Asia/Hebron"]
    },
    {
        "name": "Pitcairn",
        "dialCode": "+872",
        "isoCountryCode": "PN",
        "timeZoneIds": ["Pacific/Pitcairn"]
    },
    {
        "name": "Réunion",
        "dialCode": "+262",
        "isoCountryCode": "RE",
        "timeZoneIds": ["Indian/Reunion"]
    },
    {
        "name": "Russia",
        "dialCode": "+7",
        "isoCountryCode": "RU",
        "timeZoneIds": ["Asia/Anadyr", "Asia/Barnaul", "Asia/Chita", "Asia/Irkutsk", "Asia/Kamchatka", "Asia/Khandyga", "Asia/Krasnoyarsk", "Asia/Magadan", "Asia/Novokuznetsk", "Asia/Novosibirsk", "Asia/Omsk", "Asia/Sakhalin", "Asia/Srednekolymsk", "Asia/Tomsk", "Asia/Ust-Nera", "Asia/Vladivostok", "Asia/Yakutsk", "Asia/Yekaterinburg", "Europe/Astrakhan", "Europe/Kaliningrad", "Europe/Kirov", "Europe/Moscow", "Europe/Samara", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Volgograd"]
    },
    {
        "name": "Saint Barthélemy",
        "dialCode": "+590",
        "isoCountryCode": "BL",
        "timeZoneIds": ["America/St_Barthelemy"]
    },
    {
        "name": "Saint Helena, Ascension and Tristan Da Cunha",
        "dialCode": "+290",
        "isoCountryCode": "SH",
        "timeZoneIds": ["Atlantic/St_Helena"]
    },
    {
        "name": "Saint Kitts and Nevis",
        "dialCode": "+1869",
        "isoCountryCode": "KN",
        "timeZoneIds": ["America/St_Kitts"]
    },
    {
        "name": "Saint Lucia",
        "dialCode": "+1758",
        "isoCountryCode": "LC",
        "timeZoneIds": ["America/St_Lucia"]
    },
    {
        "name": "Saint Martin",
        "dialCode": "+590",
        "isoCountryCode": "MF",
        "timeZoneIds": ["America/Marigot"]
    },
    {
        "name": "Saint Pierre and Miquelon",
        "dialCode": "+508",
        "isoCountryCode": "PM",
        "timeZoneIds": ["America/Miquelon"]
    },
    {
        "name": "Saint Vincent and the Grenadines",
        "dialCode": "+1784",
        "isoCountryCode": "VC",
        "timeZoneIds": ["America/St_Vincent"]
    },
    {
        "name": "Sao Tome and Principe",
        "dialCode": "+239",
        "isoCountryCode": "ST",
        "timeZoneIds": ["Africa/Sao_Tome"]
    },
    {
        "name": "Somalia",
        "dialCode": "+252",
        "isoCountryCode": "SO",
        "timeZoneIds": ["Africa/Mogadishu"]
    },
    {
        "name": "Svalbard and Jan Mayen",
        "dialCode": "+47",
        "isoCountryCode": "SJ",
        "timeZoneIds": ["Arctic/Longyearbyen"]
    },
    {
        "name": "Syrian Arab Republic",
        "dialCode": "+963",
        "isoCountryCode": "SY",
        "timeZoneIds": ["Asia/Damascus"]
    },
    {
        "name": "Taiwan, Province of China",
        "dialCode": "+886",
        "isoCountryCode": "TW",
        "timeZoneIds": ["Asia/Taipei"]
    },
    {
        "name": "Tanzania, United Republic of",
        "dialCode": "+255",
        "isoCountryCode": "TZ",
        "timeZoneIds": ["Africa/Dar_es_Salaam"]
    },
    {
        "name": "Timor-Leste",
        "dialCode": "+670",
        "isoCountryCode": "TL",
        "timeZoneIds": ["Asia/Dili"]
    },
    {
        "name": "Venezuela, Bolivarian Republic of",
        "dialCode": "+58",
        "isoCountryCode": "VE",
        "timeZoneIds": ["America/Caracas"]
    },
    {
        "name": "Vietnam",
        "dialCode": "+84",
        "isoCountryCode": "VN",
        "timeZoneIds": ["Asia/Ho_Chi_Minh"]
    },
    {
        "name": "Virgin Islands, British",
        "dialCode": "+1284",
        "isoCountryCode": "VG",
        "timeZoneIds": ["America/Tortola"]
    },
    {
        "name": "Virgin Islands, U.S.",
        "dialCode": "+1340",
        "isoCountryCode": "VI",
        "timeZoneIds": ["America/St_Thomas"]
    }
]
"""
        // Country list built once from COUNTRIES_JSON on first use
        private val allCountries: Array<Country> by lazy { Gson().fromJson(COUNTRIES_JSON, Array<Country>::class.java) }
    }
    /**
     * rules is owned by this instance and starts empty. The same list object is kept for the whole
     * life of the view, since the reference is a val; only its contents can change.
     */
    private val rules: ArrayList<Rule> = ArrayList()
    /**
     * error starts as null and is kept as a CharSequence rather than a String. Styled text can
     * therefore be stored here without being flattened.
     */
    private var error: CharSequence? = null
    /**
     * isRequired defaults to false, so a new PhoneForm is optional until this flag is set.
     */
    private var isRequired = false

    /**
     * boxBackgroundMode starts at 1 and is a plain Int, not a named constant. Any comparison
     * against it must use the same numbering.
     */
    private var boxBackgroundMode = 1

    /**
     * shapeAppearanceModel is lateinit. Reading it before it has been assigned throws
     * UninitializedPropertyAccessException, so any path that builds or redraws the box must run
     * after it is set.
     */
    private lateinit var shapeAppearanceModel: ShapeAppearanceModel

    /**
     * boxStrokeColor is an ARGB color int. Its starting value 0 is fully transparent, so the
     * stroke is not visible until a color is assigned.
     */
    private var boxStrokeColor = 0

    /**
     * hintTextColor stays null until it is assigned. Drawing code has to handle the case where no
     * color list has been set.
     */
    private var hintTextColor: ColorStateList? = null

    /**
     * boxStrokeWidthPx is a Float that starts at 0f.
     */
    private var boxStrokeWidthPx = 0f

    /**
     * boxBackgroundColor is an ARGB color int that starts at 0, which is fully transparent.
     */
    private var boxBackgroundColor = 0

    /**
     * boxBackground stays null until a MaterialShapeDrawable is created for it. Anything drawing
     * the box before then has to handle null.
     */
    private var boxBackground: MaterialShapeDrawable? = null

    /**
     * isShowingCountrySelector starts false and is instance state only. It is not saved by the
     * view itself, so it does not survive a recreation of this view.
     */
    private var isShowingCountrySelector = false

    /**
     * selectedCountry starts as null, meaning no country has been picked yet. Every read has to
     * handle null.
     */
    private var selectedCountry: Country? = null
}
