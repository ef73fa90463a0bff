/*
 * Loads bitmaps for image requests from the memory cache, then the disk cache, then the network.
 * The base handler's process calls decodeRequest, which becomes loadImage here. On a cache miss,
 * fetchResult opens the connection and calls decodeStream, which becomes loadImageFromStream. It
 * then calls checkResult, which becomes cacheResult. The hook overrides use raw types, so they
 * cast to ImageRequest and ImageOptions; any other request type fails with ClassCastException. The
 * prefetch-only header skips decoding, so a prefetch can succeed with a null bitmap that is never
 * put in the memory cache. Cancelling a request reaches configureOptions, which asks a running
 * decode to stop.
 */
package si.garratia.inuit.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Map;

import si.garratia.inuit.android.util.HeaderedValue;
import si.garratia.inuit.android.util.HeaderedValueBuilder;
import si.garratia.inuit.android.util.SizeCalculator;

/**
 * Loads bitmaps for image requests from the memory cache, the disk cache or the network.
 */
public class BitmapRequestHandler extends BaseRequestHandler {
    private static final String TAG = "ImageRequestHandler";

    /**
     * The memory cache holding active bitmaps.
     */
    private Cache<String, HeaderedValue<Bitmap>> memoryCache;

    /**
     * Whether current request has the prefetch header set, which disables the decoding of bitmaps.
     */
    private boolean prefetchOnly = false;

    /**
     * Returns ImageOptions, which the casts to ImageOptions in the other hooks rely on.
     */
    @Override
    protected RequestOptions createOptions() {
        return newDecodeOptions();
    }

    @Override
    protected HeaderedValue decodeRequest(BaseRequest2 request, RequestOptions options) throws Exception {
        return loadImage((ImageRequest) request, (ImageOptions) options);
    }

    @Override
    protected HeaderedValue decodeStream(BaseRequest2 request, RequestOptions options, InputStream stream, Map headers)
            throws IOException {
        return loadImageFromStream((ImageRequest) request, (ImageOptions) options, stream, headers);
    }

    /**
     * Replaces the base null-value check so that prefetch-only results with no bitmap are accepted
     * rather than rejected.
     */
    @Override
    protected void checkResult(BaseRequest2 request, HeaderedValue result) {
        cacheResult((ImageRequest) request, result);
    }

    /**
     * Called by the base cancel while it holds both the activeRequests lock and the options' lock.
     */
    @Override
    protected void configureOptions(RequestOptions options) {
        prepareDecodeOptions((ImageOptions) options);
    }

    /**
     * Creates an instance of this class which uses the given {@link FileStorage} to store the loaded images.
     */
    public BitmapRequestHandler(Cache<String, HeaderedValue<Bitmap>> memoryCache, FileStorage diskCache) {
        super(diskCache);
        this.memoryCache = memoryCache;
    }

    protected void prepareDecodeOptions(ImageOptions options) {
        super.configureOptions(options);
        // Asks any BitmapFactory decode running with these options to abort early, so a cancelled
        // request stops spending time on pixels.
        options.options.requestCancelDecode();
    }

    /**
     * Override this method to customise decode options.
     */
    protected ImageOptions newDecodeOptions() {
        // Fresh decode options per request, so one request's inSampleSize and config never carry
        // over to another.
        ImageOptions options = new ImageOptions();
        options.options = new BitmapFactory.Options();
        return options;
    }

    /**
     * Loads an image either from the memory cache, from the defered file store or from the network.
     */
    protected HeaderedValue<Bitmap> loadImage(ImageRequest request, ImageOptions options) throws Exception {
        HeaderedValue<Bitmap> result;
        String url = request.getUrl();

        result = memoryCache.get(url);
        if (result == null) {
            // Null when no disk cache is configured or nothing is stored for this url.
            HeaderedValue<File> diskResult = getCachedFile(url); // requires access to files

            // A stored entry whose file has disappeared falls through to the network fetch.
            if (diskResult != null && diskResult.getValue().exists()) {

                Bitmap bitmap = null;

                // Boolean.valueOf(null) is false, so a missing header means a full decode.
                boolean prefetchOnly = Boolean.valueOf(request.getHeader(ImageService.PREFETCH_ONLY_HEADER));
                if (!prefetchOnly) {
                    FileInputStream fileStream = new FileInputStream(diskResult.getValue());
                    try {
                        // Shared lock over the whole file, taken for the duration of both decode
                        // passes.
                        FileLock lock = fileStream.getChannel().lock(0, Long.MAX_VALUE, true);
                        try {

                            if (request.hasSize()) {
                                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                // A bounds-only pass fills outWidth and outHeight without
                                // allocating pixels, so the sample size is known before the real
                                // decode.
                                decodeOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(fileStream, null, decodeOptions);
                                options.options.inSampleSize = calculateSampleSize(request, decodeOptions);

                                // The bounds pass consumed the stream; rewinding the channel lets
                                // the second decode start at byte zero.
                                fileStream.getChannel().position(0);
                            }

                            applyDecodeConfig(request, options.options);

                            bitmap = BitmapFactory.decodeStream(fileStream, null, options.options);
                        } finally {
                            lock.release();
                        }

                    } finally {
                        fileStream.close();
                    }

                    if (bitmap == null) {
                        throw new IllegalArgumentException("Could not decode: url");
                    }
                }

                // building up new headers for memory cache header value:
                HeaderedValueBuilder<Bitmap> builder = new HeaderedValueBuilder<Bitmap>(bitmap);
                // Carries the stored file's headers over to the bitmap value.
                builder.putHeadersFrom(diskResult);
                result = builder.build();

                if (!prefetchOnly && result.getValue() != null) {
                    // The memory cache is keyed by url alone, and submitRequest serves any hit
                    // directly. A downsampled bitmap is therefore stored only when the request
                    // opts in through getUseCache.
                    if (!request.hasSize() || request.getUseCache()) {
                        memoryCache.put(url, result);
                    }
                }

            } else {
                // Opens the connection, checks the request is still active, decodes the body
                // through decodeStream, then runs checkResult.
                result = fetchResult(request, options);
            }
        }

        return result;
    }

    /**
     * Loads the bitmap from the passed stream, persisting it via the defered file store if there is one.
     * 
     * @param httpHeaders
     *            Headers passed with the input stream.
     */
    protected HeaderedValue<Bitmap> loadImageFromStream(ImageRequest request, ImageOptions options,
            InputStream inputStream, Map<String, List<String>> httpHeaders) throws IOException {

        HeaderedValue<Bitmap> result = null;
        Bitmap bitmap = null;

        // Read per request; cacheResult reads the same header again through checkResult.
        boolean prefetchOnly = Boolean.valueOf(request.getHeader(ImageService.PREFETCH_ONLY_HEADER));

        HeaderedValueBuilder<Bitmap> builder = new HeaderedValueBuilder<Bitmap>();

        // With a disk cache, store consumes the network stream first, and decoding then reads the
        // stored file. This lets the bounds pass and the real decode each reopen the file.
        if (diskCache != null) {
            HeaderedValueBuilder<InputStream> storeBuilder = new HeaderedValueBuilder<InputStream>();
            storeBuilder.putMultiHeaders(httpHeaders);
            storeBuilder.setValue(inputStream);

            HeaderedValue<File> diskResult = diskCache.store(request.getUrl(), storeBuilder.build());
            builder.putHeadersFrom(diskResult);

            // Skips decoding for prefetches and for requests cancelled or whose owner was
            // collected meanwhile; the file is still stored.
            if (!prefetchOnly && request.isActive()) {
                String finalFile = diskResult.getValue().getAbsolutePath();
                if (request.hasSize()) {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(finalFile, decodeOptions);
                    options.options.inSampleSize = calculateSampleSize(request, decodeOptions);
                }
                applyDecodeConfig(request, options.options);
                bitmap = BitmapFactory.decodeFile(finalFile, options.options);
            }
        } else {
            // Without a disk cache the stream can be read only once, so there is no bounds pass.
            // The full image is decoded and then scaled down.
            applyDecodeConfig(request, options.options);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options.options);

            if (bitmap != null) {
                bitmap = scaleBitmap(request, bitmap, options.options);
            }
        }

        builder.setValue(bitmap);
        // The HTTP headers are added after the stored file's headers.
        builder.putMultiHeaders(httpHeaders);
        result = builder.build();

        // Returns null for an inactive request or a failed decode unless it is a prefetch;
        // fetchResult then returns null without calling checkResult.
        if (prefetchOnly || (result.getValue() != null && request.isActive())) {
            return result;
        }

        return null;
    }

    /**
     * Throws on a missing bitmap unless the request is prefetch-only. Unlike loadImage, only
     * unsized requests are cached here, whatever getUseCache says.
     */
    protected void cacheResult(ImageRequest request, HeaderedValue<Bitmap> result) {
        boolean prefetchOnly = Boolean.valueOf(request.getHeader(ImageService.PREFETCH_ONLY_HEADER));
        if (!prefetchOnly) {
            if (result.getValue() == null) {
                throw new IllegalArgumentException("Could not decode: url");
            }

            if (!request.hasSize() && result.getValue() != null) {
                memoryCache.put(request.getUrl(), result);
            }
        }
    }

    /**
     * A null transformation leaves the BitmapFactory defaults. Low uses ALPHA_8 (one byte per
     * pixel, alpha only), Medium uses RGB_565 (two bytes), and anything else uses ARGB_8888 (four
     * bytes).
     */
    private void applyDecodeConfig(ImageRequest req, BitmapFactory.Options options) {
        if (req.getTransformation() != null) {
            switch (req.getTransformation()) {
                case Low:
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                    break;
                case Medium:
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    break;
                default:
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    break;
            }
        }
    }

    /**
     * Returns 1, meaning no subsampling, when the request has no size.
     */
    private int calculateSampleSize(ImageRequest req, BitmapFactory.Options decodeOptions) {
        return (req.hasSize() ? SizeCalculator.calculateInSampleSize(req.getMaxWidth(), req.getMaxHeight(), req
                .getTargetWidth(), req.getTargetHeight(), decodeOptions.outWidth, decodeOptions.outHeight) : 1);
    }

    private Bitmap scaleBitmap(ImageRequest request, Bitmap bitmap, BitmapFactory.Options options) {
        // Create a scaled image and replace the original
        Rect target = SizeCalculator.calculateTargetRect(request.getMaxWidth(), request.getMaxHeight(), request
                .getTargetWidth(), request.getTargetHeight(), options.outWidth, options.outHeight);

        // Scales only when both target sides are strictly smaller than the decoded ones. For
        // example, 800x600 decoded with a 400x300 target is scaled, while an 800x300 target
        // returns the original bitmap.
        if (target.width() < options.outWidth && target.height() < options.outHeight) {
            // resize image
            return Bitmap.createScaledBitmap(bitmap, target.width(), target.height(), true);
        }
        return bitmap;
    }

}
