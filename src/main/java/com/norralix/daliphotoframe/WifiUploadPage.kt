/*
 * Builds the HTML that the frame's WiFi server returns: an upload page or a refusal page, both
 * wrapped by page() in one shell. html() embeds the token through JSONObject.quote and the chosen
 * text map as a JSON object, so the script reads T.* and passes the token as the k parameter to
 * /space and /upload. In the browser, photos go strictly one at a time. For each one, the EXIF
 * date and GPS come from the first 256 KB of the original, and the image is redrawn as JPEG 0.9 to
 * at most 2560 px on its long side. Free space is then checked and the blob is POSTed with
 * X-Photo-* headers; a 507 reply or a blob larger than the reported room ends the loop.
 */
package com.norralix.daliphotoframe

import org.json.JSONObject

/**
 * Página web que sirve el servidor del WiFi: elegir fotos con el teléfono y
 * mandarlas al marco. El teléfono reduce cada foto con un canvas y las sube
 * _una a una_. El texto sale en el idioma del navegador (español / inglés).
 */
internal object WifiUploadPage {

    /** Lado mayor máximo a enviar. */
    private const val MAX_SIDE = 2560

    /** Textos de la página; las etiquetas llevan {marcadores}. */
    private val en = mapOf(
        "title" to "Send photos to the frame",
        "intro" to "Choose photos on your phone and they will appear on the frame as soon as they arrive.",
        "choose" to "Choose photos",
        "sending" to "Sending {n} of {total}…",
        "done" to "Done! {ok} photos sent to the frame.",
        "doneOne" to "Done! 1 photo sent to the frame.",
        "failed" to "{n} could not be sent.",
        "failedOne" to "1 could not be sent.",
        "more" to "You can choose more whenever you like.",
        "low" to "The frame is running out of space ({free} free). Soon no more photos will fit.",
        "full" to "The frame is out of space and no more photos fit. To make room, delete photos on the frame: Photos → My photos.",
        "forbidden" to "To send photos, scan the QR code shown on the frame (Photos → Send from your phone).",
    )
    /**
     * Must keep the same keys as en, because the script receives the whole chosen map as T and
     * reads each entry by name. The script's fmt fills {n}, {total}, {ok} and {free}, and writes
     * the text undefined for any placeholder it has no value for. A count of exactly 1 picks
     * doneOne or failedOne instead of formatting done or failed. For example, 3 sent, 1 failed and
     * a frame not full gives: ¡Listo! 3 fotos enviadas al marco. 1 no se pudo enviar. Puedes
     * elegir más cuando quieras. When nothing was sent and the frame is full, the status stays
     * empty and only the full warning shows.
     */
    private val es = mapOf(
        "title" to "Enviar fotos al marco",
        "intro" to "Elige fotos de tu móvil y aparecerán en el marco en cuanto lleguen.",
        "choose" to "Elegir fotos",
        "sending" to "Enviando {n} de {total}…",
        "done" to "¡Listo! {ok} fotos enviadas al marco.",
        "doneOne" to "¡Listo! 1 foto enviada al marco.",
        "failed" to "{n} no se pudieron enviar.",
        "failedOne" to "1 no se pudo enviar.",
        "more" to "Puedes elegir más cuando quieras.",
        "low" to "Queda poco espacio en el marco ({free} libres). Pronto no cabrán más fotos.",
        "full" to "El marco se ha quedado sin espacio y no caben más fotos. Para hacer sitio, borra fotos en el marco: Fotos → Mis fotos.",
        "forbidden" to "Para enviar fotos, escanea el código QR que aparece en el marco (Fotos → Enviar desde el móvil).",
    )

    /**
     * Only the start of the header decides, after trimming and lowercasing. es-ES,es;q=0.9 and "
     * ES-mx" give Spanish, while en-US,es;q=0.8 gives English because its first language is
     * English. A null header, or any other value, falls back to en. html() calls this several
     * times, and for one header it returns the same map each time.
     */
    private fun texts(acceptLanguage: String?) =
        if (acceptLanguage?.trim()?.lowercase()?.startsWith("es") == true) es else en

    /** La página de subida: selector de fotos, progreso, contadores, miniaturas. */
    fun html(token: String, acceptLanguage: String?): String =
        page(texts(acceptLanguage), body = """
            <p class="intro">${texts(acceptLanguage)["intro"]}</p>
            <p id="warn"></p>
            <label class="button">${texts(acceptLanguage)["choose"]}
              <input id="files" type="file" accept="image/*" multiple hidden>
            </label>
            <p id="status"></p>
            <div id="bar"><div id="fill"></div></div>
            <div id="thumbs"></div>""",
            script = """
            const T = ${JSONObject(texts(acceptLanguage))};
            const KEY = ${JSONObject.quote(token)};
            const MAX = $MAX_SIDE;
            const $ = id => document.getElementById(id);
            const fmt = (s, v) => s.replace(/\{(\w+)\}/g, (_, k) => v[k]);

            function loadImage(file) {
              return new Promise((ok, fail) => {
                const img = new Image();
                img.onload = () => ok(img);
                img.onerror = fail;
                img.src = URL.createObjectURL(file);
              });
            }

            // Reduce la foto con un canvas (el navegador ya aplica la orientación de la cámara).
            async function shrink(file) {
              try {
                const img = await loadImage(file);
                const scale = Math.min(1, MAX / Math.max(img.naturalWidth, img.naturalHeight));
                const canvas = document.createElement('canvas');
                canvas.width = Math.round(img.naturalWidth * scale);
                canvas.height = Math.round(img.naturalHeight * scale);
                canvas.getContext('2d').drawImage(img, 0, 0, canvas.width, canvas.height);
                const blob = await new Promise(r => canvas.toBlob(r, 'image/jpeg', 0.9));
                return { blob: blob || file, thumb: img.src };
              } catch (e) {
                return { blob: file, thumb: null };
              }
            }

            // Fecha y lugar del EXIF de la foto original (al reducirla con el canvas se pierden).
            async function readExif(file) {
              const meta = {};
              try {
                const v = new DataView(await file.slice(0, 256 * 1024).arrayBuffer());
                if (v.getUint16(0) !== 0xFFD8) return meta;
                let at = 2;
                while (at + 4 < v.byteLength) {
                  const marker = v.getUint16(at), size = v.getUint16(at + 2);
                  if (marker === 0xFFE1 && v.getUint32(at + 4) === 0x45786966) { parseTiff(v, at + 10, meta); break; }
                  if ((marker & 0xFF00) !== 0xFF00) break;
                  at += 2 + size;
                }
              } catch (e) { /* sin EXIF legible */ }
              return meta;
            }

            function parseTiff(v, base, meta) {
              const le = v.getUint16(base) === 0x4949;
              const u16 = o => v.getUint16(base + o, le), u32 = o => v.getUint32(base + o, le);
              const entries = o => {
                const out = {}, n = u16(o);
                for (let i = 0; i < n; i++) { const e = o + 2 + i * 12; out[u16(e)] = e; }
                return out;
              };
              const ascii = e => {
                const count = u32(e + 4), off = count > 4 ? u32(e + 8) : e + 8;
                let text = '';
                for (let i = 0; i < count - 1; i++) text += String.fromCharCode(v.getUint8(base + off + i));
                return text;
              };
              const rational = (off, i) => u32(off + i * 8) / (u32(off + i * 8 + 4) || 1);
              const dms = e => { const off = u32(e + 8); return rational(off, 0) + rational(off, 1) / 60 + rational(off, 2) / 3600; };
              const ifd0 = entries(u32(4));
              if (ifd0[0x8769]) {
                const exif = entries(u32(ifd0[0x8769] + 8));
                if (exif[0x9003]) meta.taken = ascii(exif[0x9003]);
              }
              if (!meta.taken && ifd0[0x0132]) meta.taken = ascii(ifd0[0x0132]);
              if (ifd0[0x8825]) {
                const gps = entries(u32(ifd0[0x8825] + 8));
                if (gps[2] && gps[4]) {
                  let lat = dms(gps[2]), lon = dms(gps[4]);
                  if (gps[1] && ascii(gps[1]) === 'S') lat = -lat;
                  if (gps[3] && ascii(gps[3]) === 'W') lon = -lon;
                  if (isFinite(lat) && isFinite(lon) && (lat || lon)) { meta.lat = lat; meta.lon = lon; }
                }
              }
            }

            // Espacio en la tablet: { room: bytes que caben, low: queda poco, free: "1,2 GB" }.
            async function space() {
              try {
                const r = await fetch('/space?k=' + encodeURIComponent(KEY), { cache: 'no-store' });
                return r.ok ? await r.json() : null;
              } catch (e) { return null; }
            }

            function showSpace(s, full) {
              const warn = $('warn');
              if (full) { warn.textContent = T.full; warn.className = 'full'; }
              else if (s && s.low) { warn.textContent = fmt(T.low, { free: s.free }); warn.className = 'low'; }
              else { warn.textContent = ''; warn.className = ''; }
            }
            space().then(s => showSpace(s, s && s.room === 0));

            function send(blob, meta, onProgress) {
              return new Promise(resolve => {
                const xhr = new XMLHttpRequest();
                xhr.open('POST', '/upload?k=' + encodeURIComponent(KEY));
                xhr.setRequestHeader('Content-Type', blob.type || 'image/jpeg');
                if (meta.taken) xhr.setRequestHeader('X-Photo-Taken', meta.taken);
                if (meta.modified) xhr.setRequestHeader('X-Photo-Modified', String(meta.modified));
                if (meta.lat !== undefined) {
                  xhr.setRequestHeader('X-Photo-Lat', String(meta.lat));
                  xhr.setRequestHeader('X-Photo-Lon', String(meta.lon));
                }
                xhr.upload.onprogress = e => e.lengthComputable && onProgress(e.loaded / e.total);
                xhr.onload = () => resolve(xhr.status);
                xhr.onerror = () => resolve(0);
                xhr.send(blob);
              });
            }

            $('files').addEventListener('change', async e => {
              const files = Array.from(e.target.files);
              e.target.value = '';
              if (!files.length) return;
              let ok = 0, bad = 0, full = false;
              $('bar').style.display = 'block';
              for (let i = 0; i < files.length; i++) {
                $('status').textContent = fmt(T.sending, { n: i + 1, total: files.length });
                const meta = await readExif(files[i]);
                // Sin fecha de la cámara, vale la del archivo si no es de ahora mismo (el iPhone
                // pone la hora de la conversión al entregar fotos HEIC como JPEG).
                const modified = files[i].lastModified;
                if (!meta.taken && modified && Date.now() - modified > 10 * 60 * 1000) meta.modified = modified;
                const { blob, thumb } = await shrink(files[i]);
                // ¿Cabe? Si no, se para aquí: las demás tampoco cabrían.
                const s = await space();
                if (s && blob.size > s.room) { full = true; bad += files.length - i; break; }
                const tile = document.createElement('div');
                tile.className = 'tile';
                if (thumb) tile.style.backgroundImage = 'url(' + thumb + ')';
                $('thumbs').prepend(tile);
                const status = await send(blob, meta, p => {
                  $('fill').style.width = ((i + p) / files.length * 100) + '%';
                });
                const good = status === 200;
                if (status === 507) { tile.classList.add('bad'); full = true; bad += files.length - i; break; }
                tile.classList.add(good ? 'ok' : 'bad');
                good ? ok++ : bad++;
              }
              $('fill').style.width = '100%';
              let msg = ok === 1 ? T.doneOne : fmt(T.done, { ok });
              if (bad) msg += ' ' + (bad === 1 ? T.failedOne : fmt(T.failed, { n: bad }));
              $('status').textContent = ok || !full ? msg + (full ? '' : ' ' + T.more) : '';
              showSpace(await space(), full);
            });""")

    /** Para quien entra sin un código válido. */
    fun forbidden(acceptLanguage: String?): String =
        page(texts(acceptLanguage),
            body = "<p class=\"intro\">${texts(acceptLanguage)["forbidden"]}</p>", script = "")

    /**
     * Wraps body and script, inserted as given, in the shared document. t supplies only the h1
     * heading; the tab title stays DaliPhotoFrame in every language. The CSS matches the ids and
     * classes the upload script sets: #warn gets low or full from showSpace, #bar stays hidden
     * until an upload starts, and each tile stays half transparent until it gets ok or bad. The
     * #fill width is (i + p) / files.length, so with 4 photos and the second one half sent it is
     * (1 + 0.5) / 4 = 37.5%. Kotlin interpolates $ only before a name or brace, so the script's $(
     * helper stays literal.
     */
    private fun page(t: Map<String, String>, body: String, script: String) = """<!doctype html>
        <html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <title>DaliPhotoFrame</title>
        <style>
          body { margin: 0; font-family: -apple-system, system-ui, Roboto, sans-serif;
                 background: #121212; color: #eee; text-align: center; }
          main { max-width: 560px; margin: 0 auto; padding: 32px 20px; }
          h1 { font-size: 24px; margin: 8px 0 4px; }
          .logo { font-size: 48px; }
          .intro { color: #bbb; line-height: 1.4; }
          .button { display: inline-block; margin: 20px 0 12px; padding: 16px 32px; border-radius: 999px;
                    background: #00796B; color: #fff; font-size: 18px; font-weight: 600; cursor: pointer; }
          #status { min-height: 1.4em; color: #ddd; }
          #warn { margin: 12px 0 0; padding: 0; border-radius: 12px; line-height: 1.4; }
          #warn.low, #warn.full { padding: 12px 16px; }
          #warn.low { background: #4E3B00; color: #FFE082; }
          #warn.full { background: #5C1A1A; color: #FFCDD2; }
          #bar { display: none; height: 6px; background: #333; border-radius: 3px; overflow: hidden; }
          #fill { height: 100%; width: 0; background: #4DB6AC; transition: width .2s; }
          #thumbs { display: grid; grid-template-columns: repeat(auto-fill, minmax(84px, 1fr));
                    gap: 6px; margin-top: 16px; }
          .tile { aspect-ratio: 1; background: #333 center/cover; border-radius: 8px; position: relative;
                  opacity: .5; transition: opacity .3s; }
          .tile.ok, .tile.bad { opacity: 1; }
          .tile.ok::after, .tile.bad::after { position: absolute; right: 4px; bottom: 4px; width: 22px;
                  height: 22px; line-height: 22px; border-radius: 50%; font-size: 14px; color: #fff; }
          .tile.ok::after { content: '✓'; background: #2E7D32; }
          .tile.bad::after { content: '✕'; background: #C62828; }
        </style></head>
        <body><main>
          <div class="logo">🖼️</div>
          <h1>${t["title"]}</h1>
          $body
        </main>
        <script>$script</script>
        </body></html>"""
}
