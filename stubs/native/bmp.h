/* Stand-in helper shared by gpy.c and kodak.c: writes a plain page as an 8-bit grey BMP file. */
#ifndef STUB_BMP_H
#define STUB_BMP_H

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void bmp_put32(unsigned char *p, unsigned int v) {
	p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

/* A white page (grey 245) of pw x ph pixels centred on a w x h background of grey bg, at dpi.
 * Returns 0, or -1 when the file cannot be written. */
static int bmp_write_page(const char *path, int w, int h, int pw, int ph, int bg, int dpi) {
	int stride = (w + 3) & ~3;
	unsigned int offset = 14 + 40 + 256 * 4;
	unsigned int size = offset + (unsigned int)stride * h;
	unsigned char head[14 + 40 + 256 * 4];
	unsigned char *row;
	int x0 = (w - pw) / 2, y0 = (h - ph) / 2, x, y, i;
	FILE *f = fopen(path, "wb");
	if (f == NULL) {
		return -1;
	}
	memset(head, 0, sizeof(head));
	head[0] = 'B'; head[1] = 'M';
	bmp_put32(head + 2, size);
	bmp_put32(head + 10, offset);
	bmp_put32(head + 14, 40);
	bmp_put32(head + 18, (unsigned int)w);
	bmp_put32(head + 22, (unsigned int)h);
	head[26] = 1;   /* planes */
	head[28] = 8;   /* bits per pixel */
	bmp_put32(head + 34, (unsigned int)stride * h);
	bmp_put32(head + 38, (unsigned int)(dpi * 10000 / 254));   /* pixels per metre */
	bmp_put32(head + 42, (unsigned int)(dpi * 10000 / 254));
	bmp_put32(head + 46, 256);
	for (i = 0; i < 256; i++) {
		head[54 + i * 4] = head[55 + i * 4] = head[56 + i * 4] = (unsigned char)i;
	}
	fwrite(head, 1, sizeof(head), f);
	row = (unsigned char *)calloc(1, stride);
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int in = x >= x0 && x < x0 + pw && y >= y0 && y < y0 + ph;
			row[x] = (unsigned char)(in ? 245 : bg);
		}
		fwrite(row, 1, stride, f);
	}
	free(row);
	return fclose(f) == 0 ? 0 : -1;
}

#endif
