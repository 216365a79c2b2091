/*
 * Downloads a URL to a file through the one-at-a-time queue, retrying failures and resuming
 * partial files with HTTP range requests. fetch takes the queue slot, transfer loops over
 * attempts, and request sends each HTTP request, following redirects by hand when every location
 * must be checked. A resume is sent only when an earlier response carried a quoted ETag and a
 * known length, and a 206 reply must match both exactly, or the next attempt starts over. Paused
 * and Rejected are IOException subclasses: Paused marks a pause that costs no attempt, and
 * Rejected marks a failure that ends the download without retrying.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ResumableDownload {
    /**
     * Matches a Content-Range value such as "bytes 400-999/1000"; the 18-digit cap keeps each
     * number within long range.
     */
    private static final Pattern RANGE = Pattern.compile(
            "bytes ([0-9]{1,18})-([0-9]{1,18})/([0-9]{1,18})");
    private static final int ATTEMPTS = 4;

    private ResumableDownload() {}

    static void fetch(HttpClient client, URI source, Path destination, long maximumSize,
            IntConsumer progress) throws IOException, InterruptedException {
        fetch(client, source, destination, maximumSize, progress, null);
    }

    /**
     * Downloads {@code source} into {@code destination}, resuming only range
     * responses that explicitly match the validated ETag. When a per-location
     * validation callback is given, the client must not follow redirects
     * automatically. Progress is emitted by whole percent.
     */
    static void fetch(HttpClient client, URI source, Path destination, long maximumSize,
            IntConsumer progress, Predicate<URI> redirectAccepted)
            throws IOException, InterruptedException {
        // With automatic redirects the client would follow Location itself, and the callback would
        // never see the intermediate hosts.
        if (redirectAccepted != null
                && client.followRedirects() != HttpClient.Redirect.NEVER) {
            throw new IllegalArgumentException(
                    "Redirect checks require a client without automatic redirects");
        }
        // close runs even on failure: it marks the job failed unless complete was reached, and it
        // frees the slot for the next queued download.
        try (DownloadQueue.Job job = DownloadQueue.begin(source)) {
            transfer(client, source, destination, maximumSize, progress, job, redirectAccepted);
            job.complete();
        }
    }

    private static void transfer(HttpClient client, URI source, Path destination,
            long maximumSize, IntConsumer progress, DownloadQueue.Job job,
            Predicate<URI> redirectAccepted)
            throws IOException, InterruptedException {
        String etag = "";
        long total = -1;
        long downloaded = 0;
        IOException failure = null;
        // Only failed attempts count; a pause does not use up an attempt.
        for (int attempt = 0; attempt < ATTEMPTS;) {
            // Also waits here, so a download that gets the slot while paused doesn't send its
            // first request.
            job.awaitResume();
            // A resume needs a partial file, a known total and a quoted ETag; a weak ETag such as
            // W/"x" was never kept, so such downloads restart from byte 0.
            boolean resume = downloaded > 0 && total > downloaded
                    && !etag.isEmpty();
            long requestedOffset = resume ? downloaded : 0;
            try {
                HttpResponse<InputStream> response = request(
                        client, source, requestedOffset, etag, redirectAccepted);
                try (InputStream body = response.body()) {
                    int status = response.statusCode();
                    // Request timeouts, rate limits and server errors are plain IOExceptions and
                    // get retried; any other unexpected status is final.
                    if (status == 408 || status == 429 || status >= 500) {
                        throw new IOException("HTTP " + status);
                    }
                    // A 206 is refused when no range was requested, since the file would then be
                    // written from an unknown offset.
                    if (status != 200 && !(status == 206 && resume)) {
                        throw new Rejected("HTTP " + status);
                    }
                    String responseEtag = response.headers().firstValue("ETag").orElse("");
                    long contentLength = response.headers()
                            .firstValueAsLong("Content-Length")
                            .orElse(-1);
                    String encoding = response.headers()
                            .firstValue("Content-Encoding").orElse("identity");
                    // A compressed body would break the byte counts checked against Content-Length
                    // and Content-Range.
                    if (!"identity".equalsIgnoreCase(encoding)) {
                        throw new Rejected("Unsupported download encoding");
                    }
                    if (status == 206) {
                        Matcher range = RANGE.matcher(response.headers()
                                .firstValue("Content-Range").orElse(""));
                        // Example: with total 1000 and 400 bytes on disk, only "bytes
                        // 400-999/1000" with the same ETag, and Content-Length 600 if present, is
                        // accepted. Clearing etag makes the next attempt fetch the whole file.
                        if (!etag.equals(responseEtag) || !range.matches()
                                || Long.parseLong(range.group(1)) != downloaded
                                || Long.parseLong(range.group(2)) != total - 1
                                || Long.parseLong(range.group(3)) != total
                                || (contentLength >= 0
                                        && contentLength != total - downloaded)) {
                            etag = "";
                            throw new IOException("Unexpected download range");
                        }
                    } else {
                        // A 200 carries the whole file, because no range was asked or If-Range did
                        // not match, so counting starts over; total is -1 when Content-Length is
                        // missing.
                        downloaded = 0;
                        total = contentLength;
                        etag = responseEtag.startsWith("\"")
                                && responseEtag.endsWith("\"") ? responseEtag : "";
                    }
                    job.update(downloaded, total);
                    // An unknown total of -1 passes here; the per-chunk check below then enforces
                    // maximumSize.
                    if (total > maximumSize) {
                        throw new Rejected("Download exceeds size limit");
                    }
                    // -2 is a value percent never takes, so the first chunk is always reported,
                    // even as -1 for an unknown size.
                    int reported = -2;
                    // A 206 appends to the partial file; a 200 truncates any bytes left from an
                    // earlier attempt.
                    try (OutputStream output = Files.newOutputStream(destination,
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                            status == 206 ? StandardOpenOption.APPEND
                                    : StandardOpenOption.TRUNCATE_EXISTING)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read = body.read(buffer);
                                read != -1; read = body.read(buffer)) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            // Written as subtraction so the sum of downloaded and read can't
                            // overflow; a body longer than its stated total is refused before it
                            // is written.
                            if (read > maximumSize - downloaded
                                    || total >= 0 && read > total - downloaded) {
                                throw new Rejected("Unexpected download size");
                            }
                            output.write(buffer, 0, read);
                            downloaded += read;
                            job.update(downloaded, total);
                            // No pause after the last chunk, so a finished file isn't left
                            // waiting; bytes written so far stay on disk for the resume.
                            if (job.pauseRequested() && downloaded != total) {
                                throw new Paused();
                            }
                            // Capped at 99 while bytes are arriving, e.g. 999 of 1000 gives 99.
                            int percent = total > 0
                                    ? (int) Math.min(99, downloaded * 100 / total) : -1;
                            if (percent != reported) {
                                progress.accept(percent);
                                reported = percent;
                            }
                        }
                    }
                    // A body that ended early is retried, resuming from the bytes already written
                    // when the ETag allows it.
                    if (total >= 0 && downloaded != total) {
                        throw new IOException("Download was interrupted");
                    }
                    return;
                }
            } catch (Paused paused) {
                // Paused is itself an IOException, so this catch must stay ahead of the generic
                // one below, or a pause would be counted as a failure.
                job.awaitResume();
                continue;
            } catch (Rejected rejected) {
                // Caught before the generic IOException for the same reason, so a rejection ends
                // the download at once without retries.
                throw rejected;
            } catch (IOException networkFailure) {
                failure = networkFailure;
                // Backoff doubles: 750 ms after the first failure, then 1500 and 3000 ms; there is
                // no sleep after the fourth, which ends the loop.
                if (++attempt < ATTEMPTS) Thread.sleep(750L << (attempt - 1));
                // If the file on disk no longer matches the counted bytes, a resume would splice
                // mismatched data, so the next attempt restarts from zero.
                if (!Files.exists(destination)
                        || Files.size(destination) != downloaded) etag = "";
            }
        }
        // Reached only after ATTEMPTS failures, so failure holds the last one and is non-null.
        throw failure;
    }

    /**
     * Sends one GET and, when redirectAccepted is set, follows up to five redirects by hand,
     * checking the original URI and each Location before requesting it. Without a callback, the
     * first response is returned whatever its status.
     */
    private static HttpResponse<InputStream> request(HttpClient client, URI source,
            long offset, String etag, Predicate<URI> redirectAccepted)
            throws IOException, InterruptedException {
        URI location = source;
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (redirectAccepted != null && !redirectAccepted.test(location)) {
                throw new Rejected("Invalid download origin");
            }
            HttpRequest.Builder builder = HttpRequest.newBuilder(location)
                    .timeout(Duration.ofMinutes(10))
                    .header("Accept-Encoding", "identity");
            if (offset > 0) {
                // If-Range makes the server send the full file as a 200 instead of a range when
                // its ETag has changed.
                builder.header("Range", "bytes=" + offset + "-")
                        .header("If-Range", etag);
            }
            HttpResponse<InputStream> response = client.send(builder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (redirectAccepted == null || response.statusCode() < 300
                    || response.statusCode() >= 400) return response;
            // The redirect body is closed so its connection is released before the next request.
            response.body().close();
            String next = response.headers().firstValue("Location")
                    .orElseThrow(() -> new Rejected("Missing download location"));
            try {
                // A relative Location resolves against the current location, not the original
                // source.
                location = location.resolve(next);
            } catch (IllegalArgumentException invalid) {
                throw new Rejected("Invalid download location");
            }
        }
        throw new Rejected("Too many download redirects");
    }

    private static final class Paused extends IOException {}

    private static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }
}
