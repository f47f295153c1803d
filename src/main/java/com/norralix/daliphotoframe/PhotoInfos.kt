/*
 * Reads a photo's capture date and GPS coordinates from its EXIF data, keeps the result in
 * SharedPreferences, and turns it into display text. Every reader path (get, known, onThisDay)
 * decodes the stored "takenAt;lat;lon" entry and then lays the user's hand-written "millis;place"
 * entry over it through withEdits, so manual data always wins over EXIF. index fills the cache in
 * bulk, and forget drops entries. A third store caches place names that placeName gets from the
 * system Geocoder, keyed by language and rounded coordinates. write is the only path that changes
 * the photo file itself.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import android.net.Uri
import android.text.format.DateFormat
import android.util.Log
import androidx.core.os.ConfigurationCompat
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Lee la fecha de captura y el GPS de una foto, y los cachea.
 *
 * Se cachea el resultado de TODAS las fotos (también las que no tienen ninguno), para
 * no volver a pedirle el EXIF al archivo. No se caducan nunca.
 */
object PhotoInfos {

    /**
     * Holds one entry per photo, keyed by uri.toString(), whose value is the encode() string;
     * photos with no data are stored too, as "-;-;-".
     */
    private const val PREFS = "photo_info"
    private const val TAG = "PhotoInfos"

    // El EXIF guarda las fechas con este formato, sin zona horaria,
    // así que se lee en la hora local del móvil.
    private val EXIF_DATE = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)

    /**
     * A cache hit never opens the file; on a miss the EXIF is read once and stored, even when it
     * is empty, so later calls for the same uri stay in SharedPreferences.
     */
    fun get(context: Context, uri: Uri): PhotoInfo {
        val prefs = prefs(context)
        val cached = prefs.getString(uri.toString(), null)?.let(::decode)
        if (cached != null) return withEdits(cached, edits(context).getString(uri.toString(), null))

        val raw = read(context, uri)
        prefs.edit().putString(uri.toString(), encode(raw)).apply()
        return withEdits(raw, edits(context).getString(uri.toString(), null))
    }

    /**
     * Lo que el usuario ha ESCRITO a mano para una foto, que manda sobre la info EXIF.
     */
    private const val EDITS = "photo_info_edits"

    /**
     * Reads only the hand-written entry, with no EXIF fallback. A stored "-;Madrid" gives (null,
     * "Madrid"), because "-" fails toLongOrNull.
     */
    fun manual(context: Context, uri: Uri): Pair<Long?, String?> {
        val raw = edits(context).getString(uri.toString(), null) ?: return null to null
        val millis = raw.substringBefore(';').toLongOrNull()
        val place = raw.substringAfter(';', "").ifEmpty { null }
        return millis to place
    }

    /** Guarda los datos introducidos a mano (o los borra, si llegan vacíos). */
    fun setManual(context: Context, uri: Uri, takenAt: Long?, place: String?) {
        // El lugar no puede llevar el ';', que es el separador con el que se guarda.
        val cleanPlace = place?.replace(';', ',')?.trim()?.takeIf { it.isNotEmpty() }
        // Both fields empty removes the entry, so manual() and withEdits stop overriding EXIF for
        // that uri. Otherwise takenAt 5000 and place " Bar;Foo " are stored as "5000;Bar,Foo".
        val edits = edits(context).edit()
        if (takenAt == null && cleanPlace == null) {
            edits.remove(uri.toString())
        } else {
            edits.putString(uri.toString(), "${takenAt ?: "-"};${cleanPlace.orEmpty()}")
        }
        edits.apply()
    }

    /** Aplicado por encima de la info EXIF: si el usuario escribió la fecha o el lugar, mandan ellos. */
    private fun withEdits(raw: PhotoInfo, edit: String?): PhotoInfo {
        // Each field overrides on its own. Over raw(takenAt=100, place=null), the edit "-;Lugo"
        // keeps 100 and sets place to "Lugo".
        if (edit == null) return raw
        val millis = edit.substringBefore(';').toLongOrNull()
        val place = edit.substringAfter(';', "").ifEmpty { null }
        return raw.copy(
            takenAt = millis ?: raw.takenAt,
            place = place ?: raw.place,
        )
    }

    /**
     * Lee y cachea la info de las fotos que aún no están en el caché.
     * [isCancelled] se mira antes de cada lectura.
     */
    fun index(context: Context, uris: List<Uri>, isCancelled: () -> Boolean = { false }) {
        // The set of cached keys is taken once before the loop, so only uris already cached at the
        // start are skipped.
        val done = prefs(context).all.keys
        val editor = prefs(context).edit()
        var pending = 0
        for (uri in uris) {
            // Antes de coger la siguiente foto, que es lo que tarda, no después.
            if (isCancelled()) break
            if (uri.toString() in done) continue
            editor.putString(uri.toString(), encode(read(context, uri)))
            // Writes are applied in batches of 50, plus once after the loop, so entries read
            // before a cancellation are still kept.
            pending++
            if (pending % 50 == 0) editor.apply()
        }
        editor.apply()
    }

    /**
     * Las fotos de [uris], ya cacheadas, que hacen "justo hoy al cabo de los años",
     * con la fecha a mano por encima del EXIF, según [PhotoInfo.yearsAgoToday].
     */
    fun onThisDay(context: Context, uris: List<Uri>): Set<String> {
        // Works only from the cached maps and never opens files, so uris that have not been
        // indexed are left out. The LinkedHashSet keeps the order of uris and drops duplicates.
        val raw = prefs(context).all
        val edits = edits(context).all
        val today = Calendar.getInstance()
        return uris.mapNotNullTo(LinkedHashSet()) { uri ->
            val key = uri.toString()
            val info = (raw[key] as? String)?.let(::decode) ?: return@mapNotNullTo null
            withEdits(info, edits[key] as? String)
                .takeIf { it.yearsAgoToday(today) != null }
                ?.let { key }
        }
    }

    /** La info ya cacheada de las fotos, sin tocar el archivo. */
    fun known(context: Context, uris: List<Uri>): Map<String, PhotoInfo> {
        // Uncached uris are skipped rather than read, so the map can hold fewer entries than uris.
        val prefs = prefs(context).all
        val edits = edits(context).all
        return buildMap(uris.size) {
            for (uri in uris) {
                val key = uri.toString()
                val raw = (prefs[key] as? String)?.let(::decode) ?: continue
                put(key, withEdits(raw, edits[key] as? String))
            }
        }
    }

    /** Borra lo sabido de una foto (caché de EXIF y, si se pide, sus datos a mano). */
    fun forget(context: Context, uri: Uri, alsoManual: Boolean = false) {
        // The place-name cache is not touched, because it is keyed by coordinates, not by uri.
        prefs(context).edit().remove(uri.toString()).apply()
        if (alsoManual) edits(context).edit().remove(uri.toString()).apply()
    }

    /**
     * Guarda [takenAt] y [lat]/[lon] en el EXIF de un archivo. Es la única operación de
     * este objeto que ESCRIBE en la foto.
     *
     * La fecha se escribe sin zona horaria, en la hora local del móvil, igual que la lee [get].
     */
    fun write(file: File, takenAt: Date?, lat: Double?, lon: Double?) {
        // Nothing is written unless there is a date or both coordinates; a latitude without a
        // longitude is ignored.
        if (takenAt == null && (lat == null || lon == null)) return
        try {
            val exif = ExifInterface(file.path)
            if (takenAt != null) {
                // SimpleDateFormat is not thread-safe, so the shared EXIF_DATE is locked for each
                // use, here and in read.
                val stamp = synchronized(EXIF_DATE) { EXIF_DATE.format(takenAt) }
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, stamp)
                // Both tags get the same stamp; read tries DATETIME_ORIGINAL first, then
                // DATETIME_DIGITIZED, then DATETIME.
                exif.setAttribute(ExifInterface.TAG_DATETIME, stamp)
            }
            if (lat != null && lon != null) exif.setLatLong(lat, lon)
            exif.saveAttributes()
        } catch (error: Exception) {
            // A algunas fotos no se les pueden escribir los metadatos: solo se avisa en el log.
            Log.w(TAG, "No se pudo guardar la fecha en ${file.name}", error)
        }
    }

    /**
     * El texto de fecha de una foto, o null si no hay fecha de captura.
     */
    fun dateText(context: Context, info: PhotoInfo): String? {
        // The on-this-day plural wins over the month-and-year text whenever yearsAgoToday() is
        // non-null.
        val takenAt = info.takenAt ?: return null
        val years = info.yearsAgoToday()
        if (years != null) {
            return context.resources.getQuantityString(
                R.plurals.caption_on_this_day, years, years,
            )
        }
        val locale = locale(context)
        // The pattern is chosen per locale from the skeleton, so field order and words follow the
        // language. For Spanish a photo from March 2020 gives "marzo de 2020", which the next
        // lines turn into "Marzo de 2020".
        val format = DateFormat
            .getBestDateTimePattern(locale, "MMMMyyyy")
            .let { SimpleDateFormat(it, locale) }
        val text = format.format(Date(takenAt))
        return if (text.isEmpty()) text
        else text[0].titlecase(locale) + text.substring(1)
    }

    /** La misma fecha por extenso, misma hora local. */
    fun fullDate(context: Context, millis: Long): String {
        // Formats in the phone's default time zone, the same zone in which read parses EXIF dates.
        val locale = locale(context)
        val pattern = DateFormat.getBestDateTimePattern(locale, "dMMMMyyyy")
        return SimpleDateFormat(pattern, locale).format(Date(millis))
    }

    /**
     * Nombre aproximado del lugar donde se hizo la foto, o null si no se sabe.
     * El EXIF solo trae coordenadas, no el nombre: se usa el Geocoder del sistema.
     * El resultado se cachea.
     */
    fun placeName(context: Context, info: PhotoInfo): String? {
        // A manual place from withEdits skips the Geocoder and its cache entirely.
        info.place?.let { return it }
        val lat = info.lat ?: return null
        val lon = info.lon ?: return null
        val locale = locale(context)

        // Caché de lugares aparte del de fechas, por idioma y celda de 2 decimales.
        val prefs = context.getSharedPreferences(
            PLACES, Context.MODE_PRIVATE
        )
        // For language "es", lat 40.4168 and lon -3.7038 the key is "es|40.42,-3.70". Locale.US
        // keeps the decimal point, so a comma locale cannot produce a different key.
        val cacheKey = "%s|%.2f,%.2f".format(Locale.US, locale.language, lat, lon)
        // Basta con mirar si hay texto guardado: "" significa «ya se pidió y no supo darlo».
        prefs.getString(cacheKey, null)?.let { return it.ifEmpty { null } }

        // No cache entry is written here, so the lookup is tried again on a later call.
        if (!Geocoder.isPresent()) return null

        // When the address is missing or the Geocoder throws, the function returns null without
        // caching, so the next call asks again. Only a found address, even one with no name, is
        // cached.
        val place = try {
            @Suppress("DEPRECATION")
            val address = Geocoder(context, locale).getFromLocation(lat, lon, 1)?.firstOrNull()
                ?: return null
            // Localidad o, sin ella, la comarca, la provincia o el país.
            val name = address.locality ?: address.subAdminArea ?: address.adminArea ?: address.countryName
            // El país se añade solo cuando la foto se hizo fuera del país del móvil.
            val home = Locale.getDefault().country
            // With a home country of "ES" and an address whose countryCode is "FR", the result is
            // "name, countryName". At home, or when the name already is the country, only the name
            // is returned.
            if (name != null && address.countryCode != null && home.isNotEmpty() &&
                !address.countryCode.equals(home, ignoreCase = true) && name != address.countryName
            ) "$name, ${address.countryName}" else name
        } catch (error: Exception) {
            Log.w(TAG, "No se pudo saber el lugar", error)
            return null
        }

        // A null place is stored as "", which the cache check above reads back as a known miss.
        prefs.edit().putString(cacheKey, place.orEmpty()).apply()
        return place
    }

    private fun read(context: Context, uri: Uri): PhotoInfo {
        return try {
            // A null stream gives an empty PhotoInfo, which get and index then cache like any
            // other result.
            val stream = context.contentResolver.openInputStream(uri)
                ?: return PhotoInfo(null, null, null)
            stream.use {
                val exif = ExifInterface(it)

                // The first tag that is present is used even if it fails to parse; the later tags
                // are not tried then.
                val takenAt = (
                    exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                        ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                        ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                    )?.let { raw ->
                    // Una fecha que no se puede leer, o de 0 o antes, no vale.
                    runCatching { synchronized(EXIF_DATE) { EXIF_DATE.parse(raw.trim()) } }
                        .getOrNull()?.time?.takeIf { it > 0 }
                }

                // 0,0 es "sin datos", no el origen del planeta.
                val coords = exif.latLong
                    ?.takeUnless { it[0] == 0.0 && it[1] == 0.0 }

                // Coordinates are taken together or not at all, so lat and lon are either both set
                // or both null.
                PhotoInfo(takenAt, coords?.get(0), coords?.get(1))
            }
        } catch (error: Exception) {
            // Un archivo al que no se le pueden pedir los datos: se queda
            // cacheado como "sin nada" y no se le vuelve a preguntar al archivo.
            PhotoInfo(null, null, null)
        }
    }

    /**
     * Null fields become "-"; takenAt null with lat 40.5 and lon -3.7 gives "-;40.5;-3.7".
     */
    private fun encode(info: PhotoInfo) =
        "${info.takenAt ?: "-"};${info.lat ?: "-"};${info.lon ?: "-"}"

    /**
     * Any part that is missing or does not parse becomes null, so "-;40.5;-3.7" decodes back to
     * (null, 40.5, -3.7).
     */
    private fun decode(raw: String): PhotoInfo {
        val parts = raw.split(';')
        return PhotoInfo(
            takenAt = parts.getOrNull(0)?.toLongOrNull(),
            lat = parts.getOrNull(1)?.toDoubleOrNull(),
            lon = parts.getOrNull(2)?.toDoubleOrNull(),
        )
    }

    /**
     * Uses the first locale in the app's configuration and falls back to the default locale only
     * when that list is empty.
     */
    private fun locale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0]
            ?: Locale.getDefault()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Separate file from the EXIF cache, so forget can drop one store without touching the other.
     */
    private fun edits(context: Context) =
        context.getSharedPreferences(EDITS, Context.MODE_PRIVATE)

    // Caché de nombres de lugar ya pedidos al Geocoder.
    private const val PLACES = "photo_places"
}
