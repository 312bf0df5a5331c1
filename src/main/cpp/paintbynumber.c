/*
 * libpaintbynumber: the conversion behind com.calroren.pbnlib.Convert.
 * convert chooses a palette (k-means), maps every pixel to it, smooths the areas (a majority pass,
 * then areas too small to paint merged into a neighbour; the largest area of each colour stays, so
 * every palette colour is used), draws the borders and finds a label
 * point in each area. Bitmaps are read and written through their own Java methods.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Label points of the last convert, four ints each (x, y, size, palette index); free releases them. */
static int *g_centers = NULL;
static int g_ncenters = 0;

static int *get_pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    int n = *w * *h;
    jintArray arr = (*env)->NewIntArray(env, n);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           arr, 0, *w, 0, 0, *w, *h);
    int *px = malloc(sizeof(int) * n);
    (*env)->GetIntArrayRegion(env, arr, 0, n, px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

static void set_pixels(JNIEnv *env, jobject bmp, const int *px, int w, int h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

static void set_int(JNIEnv *env, jintArray arr, int value)
{
    (*env)->SetIntArrayRegion(env, arr, 0, 1, &value);
}

static int dist2(int c, const int *p)
{
    int dr = ((c >> 16) & 255) - p[0], dg = ((c >> 8) & 255) - p[1], db = (c & 255) - p[2];
    return dr * dr + dg * dg + db * db;
}

static int nearest(int c, const int *pal, int k)
{
    int best = 0, bestd = 1 << 30;
    for (int i = 0; i < k; i++) {
        int d = dist2(c, pal + 3 * i);
        if (d < bestd) { bestd = d; best = i; }
    }
    return best;
}

/* k-means over a sample of the pixels, seeded k-means++ style with a fixed generator. */
static void choose_palette(const int *px, int n, int k, int *pal)
{
    int step = n / 60000 + 1, m = (n + step - 1) / step;
    int *s = malloc(sizeof(int) * m), *d = malloc(sizeof(int) * m), *own = malloc(sizeof(int) * m);
    long long *sum = malloc(sizeof(long long) * 4 * k);
    unsigned int seed = 12345;
    for (int i = 0; i < m; i++) s[i] = px[i * step];
    for (int c = 0; c < k; c++) {
        int pick = 0;
        if (c > 0) {
            long long total = 0;
            for (int i = 0; i < m; i++) {
                d[i] = dist2(s[i], pal + 3 * nearest(s[i], pal, c));
                total += d[i];
            }
            seed = seed * 1103515245u + 12345u;
            long long r = total > 0 ? (long long)(((double)(seed >> 8) / 16777216.0) * total) : 0;
            for (pick = 0; pick < m - 1 && r >= d[pick]; pick++) r -= d[pick];
        }
        pal[3 * c] = (s[pick] >> 16) & 255; pal[3 * c + 1] = (s[pick] >> 8) & 255; pal[3 * c + 2] = s[pick] & 255;
    }
    for (int it = 0; it < 20; it++) {
        memset(sum, 0, sizeof(long long) * 4 * k);
        int far = 0, fard = -1;
        for (int i = 0; i < m; i++) {
            own[i] = nearest(s[i], pal, k);
            long long *t = sum + 4 * own[i];
            t[0] += (s[i] >> 16) & 255; t[1] += (s[i] >> 8) & 255; t[2] += s[i] & 255; t[3]++;
            int dd = dist2(s[i], pal + 3 * own[i]);
            if (dd > fard) { fard = dd; far = i; }
        }
        for (int c = 0; c < k; c++) {
            long long *t = sum + 4 * c;
            if (t[3] == 0) {   /* an empty cluster takes the worst-fitting sample */
                pal[3 * c] = (s[far] >> 16) & 255; pal[3 * c + 1] = (s[far] >> 8) & 255; pal[3 * c + 2] = s[far] & 255;
                continue;
            }
            for (int j = 0; j < 3; j++) pal[3 * c + j] = (int)((t[j] + t[3] / 2) / t[3]);
        }
    }
    free(s); free(d); free(own); free(sum);
}

/*
 * Labels the 4-connected areas of equal index: comp[p] is the area of pixel p, order holds the
 * pixels area by area, start[a] and size[a] where area a lies in it. Returns the number of areas.
 */
static int label_areas(const unsigned char *idx, int w, int h, int *comp, int *order, int *start, int *size)
{
    int n = w * h, count = 0, tail = 0;
    for (int p = 0; p < n; p++) comp[p] = -1;
    for (int p = 0; p < n; p++) {
        if (comp[p] >= 0) continue;
        int head = tail;
        start[count] = tail;
        comp[p] = count;
        order[tail++] = p;
        while (head < tail) {
            int q = order[head++], x = q % w, y = q / w;
            int nb[4] = { x > 0 ? q - 1 : -1, x < w - 1 ? q + 1 : -1, y > 0 ? q - w : -1, y < h - 1 ? q + w : -1 };
            for (int j = 0; j < 4; j++) {
                int r = nb[j];
                if (r >= 0 && comp[r] < 0 && idx[r] == idx[p]) { comp[r] = count; order[tail++] = r; }
            }
        }
        size[count] = tail - start[count];
        count++;
    }
    return count;
}

/* big[c] is the largest of the count areas of index c, so that no smoothing takes a colour away. */
static void largest(const unsigned char *idx, int count, const int *order, const int *start, const int *size,
                    int k, int *big)
{
    for (int c = 0; c < k; c++) big[c] = -1;
    for (int a = 0; a < count; a++) {
        int c = idx[order[start[a]]];
        if (big[c] < 0 || size[a] > size[big[c]]) big[c] = a;
    }
}

/* One 3x3 majority pass: a pixel takes the index most of its neighbourhood has, ties keep it, and
   so does each pixel of the largest area of its index. */
static void majority(unsigned char *idx, int w, int h, int k, const int *comp, const int *big)
{
    unsigned char *out = malloc(w * h);
    int *cnt = calloc(k, sizeof(int));
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int own = idx[y * w + x], best = own;
            if (comp[y * w + x] == big[own]) { out[y * w + x] = own; continue; }
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h) cnt[idx[(y + dy) * w + x + dx]]++;
            for (int c = 0; c < k; c++) {
                if (cnt[c] > cnt[best]) best = c;
            }
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h) cnt[idx[(y + dy) * w + x + dx]] = 0;
            out[y * w + x] = best;
        }
    memcpy(idx, out, w * h);
    free(out); free(cnt);
}

/* Merges each area smaller than min_area, but the largest of its index, into the neighbouring index
   it touches most. */
static void merge_small(unsigned char *idx, int w, int h, int k, int min_area,
                        int *comp, int *order, int *start, int *size, int *big)
{
    int *cnt = calloc(k, sizeof(int));
    for (int pass = 0; pass < 12; pass++) {
        int count = label_areas(idx, w, h, comp, order, start, size), changed = 0;
        largest(idx, count, order, start, size, k, big);
        for (int a = 0; a < count; a++) {
            int own = idx[order[start[a]]], best = -1;
            if (size[a] >= min_area || big[own] == a) continue;
            memset(cnt, 0, sizeof(int) * k);
            for (int i = start[a]; i < start[a] + size[a]; i++) {
                int q = order[i], x = q % w, y = q / w;
                int nb[4] = { x > 0 ? q - 1 : -1, x < w - 1 ? q + 1 : -1, y > 0 ? q - w : -1, y < h - 1 ? q + w : -1 };
                for (int j = 0; j < 4; j++)
                    if (nb[j] >= 0 && idx[nb[j]] != own) cnt[idx[nb[j]]]++;
            }
            for (int c = 0; c < k; c++)
                if (cnt[c] > 0 && (best < 0 || cnt[c] > cnt[best])) best = c;
            if (best < 0) continue;
            for (int i = start[a]; i < start[a] + size[a]; i++) idx[order[i]] = best;
            changed = 1;
        }
        if (!changed) break;
    }
    free(cnt);
}

/* White with a 1 px border where a pixel differs from its right or lower neighbour. */
static void draw_borders(const int *key, int w, int h, int *out, int border)
{
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = y * w + x;
            int edge = (x < w - 1 && key[p + 1] != key[p]) || (y < h - 1 && key[p + w] != key[p]);
            out[p] = edge ? border : (int)0xFFFFFFFF;
        }
}

JNIEXPORT jint JNICALL Java_com_calroren_pbnlib_Convert_convert(JNIEnv *env, jobject thiz, jobject src,
        jobject regions, jobject lines, jint k, jintArray palette, jintArray count, jintArray stage)
{
    int w, h;
    int *px = get_pixels(env, src, &w, &h);
    int n = w * h, pal[3 * 256];
    if (k < 1) k = 1;
    if (k > 255) k = 255;

    set_int(env, stage, 1);
    choose_palette(px, n, k, pal);
    (*env)->SetIntArrayRegion(env, palette, 0, 3 * k, pal);

    set_int(env, stage, 2);
    unsigned char *idx = malloc(n);
    for (int p = 0; p < n; p++) idx[p] = nearest(px[p], pal, k);

    set_int(env, stage, 3);
    int *comp = malloc(sizeof(int) * n), *order = malloc(sizeof(int) * n);
    int *start = malloc(sizeof(int) * n), *size = malloc(sizeof(int) * n);
    int min_area = n / 3000 > 16 ? n / 3000 : 16;
    int big[256];
    largest(idx, label_areas(idx, w, h, comp, order, start, size), order, start, size, k, big);
    majority(idx, w, h, k, comp, big);
    merge_small(idx, w, h, k, min_area, comp, order, start, size, big);

    set_int(env, stage, 4);
    int areas = label_areas(idx, w, h, comp, order, start, size);
    for (int p = 0; p < n; p++)
        px[p] = (int)(0xFF000000u | (pal[3 * idx[p]] << 16) | (pal[3 * idx[p] + 1] << 8) | pal[3 * idx[p] + 2]);
    set_pixels(env, regions, px, w, h);
    int *out = malloc(sizeof(int) * n);
    draw_borders(comp, w, h, out, (int)0xFF000000);
    set_pixels(env, lines, out, w, h);

    /* Chessboard distance to the nearest pixel of another area or the picture's edge: the
       label point of an area is its farthest pixel, and the room there is a square 2d-1 wide. */
    int *d = out;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = y * w + x, v = 1;
            if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
                int c = comp[p];
                if (comp[p - 1] == c && comp[p + 1] == c && comp[p - w] == c && comp[p + w] == c &&
                    comp[p - w - 1] == c && comp[p - w + 1] == c && comp[p + w - 1] == c && comp[p + w + 1] == c) {
                    int m = d[p - 1];
                    if (d[p - w - 1] < m) m = d[p - w - 1];
                    if (d[p - w] < m) m = d[p - w];
                    if (d[p - w + 1] < m) m = d[p - w + 1];
                    v = m + 1;
                }
            }
            d[p] = v;
        }
    for (int y = h - 2; y > 0; y--)
        for (int x = w - 2; x > 0; x--) {
            int p = y * w + x, m = d[p + 1];
            if (d[p + w - 1] < m) m = d[p + w - 1];
            if (d[p + w] < m) m = d[p + w];
            if (d[p + w + 1] < m) m = d[p + w + 1];
            if (m + 1 < d[p]) d[p] = m + 1;
        }
    free(g_centers);
    g_centers = malloc(sizeof(int) * 4 * areas);
    g_ncenters = areas;
    for (int a = 0; a < areas; a++) {
        int best = order[start[a]];
        for (int i = start[a]; i < start[a] + size[a]; i++)
            if (d[order[i]] > d[best]) best = order[i];
        g_centers[4 * a] = best % w;
        g_centers[4 * a + 1] = best / w;
        g_centers[4 * a + 2] = 2 * d[best] - 1;
        g_centers[4 * a + 3] = idx[best];
    }
    set_int(env, count, areas);

    free(px); free(idx); free(comp); free(order); free(start); free(size); free(out);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calroren_pbnlib_Convert_getcenters(JNIEnv *env, jobject thiz, jintArray centers)
{
    int len = (*env)->GetArrayLength(env, centers);
    if (len > 4 * g_ncenters) len = 4 * g_ncenters;
    if (len > 0) (*env)->SetIntArrayRegion(env, centers, 0, len, g_centers);
    return g_ncenters;
}

JNIEXPORT jint JNICALL Java_com_calroren_pbnlib_Convert_free(JNIEnv *env, jobject thiz)
{
    free(g_centers);
    g_centers = NULL;
    g_ncenters = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calroren_pbnlib_Convert_correctBounds(JNIEnv *env, jobject thiz, jobject converted,
        jobject out, jint grey)
{
    int w, h;
    int *px = get_pixels(env, converted, &w, &h);
    int *res = malloc(sizeof(int) * w * h);
    for (int p = 0; p < w * h; p++) px[p] &= 0xFFFFFF;
    draw_borders(px, w, h, res, (int)(0xFF000000u | (grey << 16) | (grey << 8) | grey));
    set_pixels(env, out, res, w, h);
    free(px); free(res);
    return 0;
}
