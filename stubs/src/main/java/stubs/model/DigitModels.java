// Stand-in for the maker's trained digit models: makes data/model/mnist_model_graph.pb (TensorFlow) and
// lenet.prototxt + lenet.caffemodel (Caffe, for opencv_dll) from digit glyphs drawn with the system fonts.
package stubs.model;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.DataType;
import org.tensorflow.Graph;
import org.tensorflow.Output;
import org.tensorflow.Shape;
import org.tensorflow.Tensor;

/**
 * One linear layer + softmax, trained by softmax regression on printed digits in the 28x28 form that
 * DigitRecognizer.recognize and OpenCvDigitRecognizer.recognize get from ItemImageSplitter.normalizeDigit
 * (glyph cropped, padded to a square, scaled to 20x20 in a 4 px frame), thresholded white on black.
 * Fonts: DejaVu (fonts-dejavu-core, fonts-dejavu-extra; a missing family is skipped). Run from the top folder:
 * java -Djava.library.path=001_com/build/nativeLib/linux stubs.model.DigitModels [OUTDIR]
 */
public class DigitModels {
	static final String[] FONTS = {"DejaVu Sans", "DejaVu Serif", "DejaVu Sans Mono", "DejaVu Sans Condensed",
			"DejaVu Serif Condensed", "DejaVu Sans Light"};
	static final int[] STYLES = {Font.PLAIN, Font.BOLD, Font.ITALIC};
	static final int[] SIZES = {24, 40, 64};
	static final double[] ANGLES = {-0.12, 0, 0.12};

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "001_com/data/model");
		dir.mkdirs();
		List<float[]> xs = new ArrayList<>();
		List<Integer> ys = new ArrayList<>();
		// The training set is printed font glyphs plus 20 drawn strokes for "1", not the
		// handwritten MNIST digits that the graph file's name refers to.
		samples(xs, ys);
		// w[k][i], b[k] for inputs in 0..1
		float[][] w = new float[10][784];
		float[] b = new float[10];
		train(xs, ys, w, b);
		System.out.println("samples " + xs.size() + ", training accuracy " + accuracy(xs, ys, w, b));
		writeCaffe(dir, w, b);
		writeGraph(new File(dir, "mnist_model_graph.pb"), w, b);
	}

	/** The 28x28 white-on-black glyph (0 or 1 per pixel), or null when the font draws nothing. */
	public static float[] glyph(char c, Font font, double angle, int dx, int dy) {
		int n = font.getSize() * 3;
		BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, n, n);
		g.setColor(java.awt.Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.rotate(angle, n / 2.0, n / 2.0);
		g.setFont(font);
		g.drawString(String.valueOf(c), n / 3, n * 2 / 3);
		g.dispose();
		// bounding box of the dark pixels
		int x0 = n, y0 = n, x1 = -1, y1 = -1;
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				if ((img.getRaster().getSample(x, y, 0)) < 128) {
					x0 = Math.min(x0, x); x1 = Math.max(x1, x);
					y0 = Math.min(y0, y); y1 = Math.max(y1, y);
				}
			}
		}
		if (x1 < 0) {
			return null;
		}
		return normalize(img.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1), dx, dy);
	}

	/** As normalizeDigit: pad to a square, scale to 20x20, 4 px frame (moved by dx, dy), threshold, invert. */
	static float[] normalize(BufferedImage crop, int dx, int dy) {
		int w = crop.getWidth(), h = crop.getHeight();
		int side = Math.max(w, h);
		BufferedImage sq = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = sq.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, side, side);
		g.drawImage(crop, (side - w) / 2, (side - h) / 2, null);
		g.dispose();
		BufferedImage small = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(sq, 0, 0, 20, 20, null);
		g.dispose();
		float[] x = new float[784];
		for (int y = 0; y < 20; y++) {
			for (int i = 0; i < 20; i++) {
				if (small.getRaster().getSample(i, y, 0) < 128) {
					x[(y + 4 + dy) * 28 + i + 4 + dx] = 1;
				}
			}
		}
		return x;
	}

	/** The single straight stroke that normalizeDigit puts in place of a "1". */
	static float[] strokeOne(int dx) {
		float[] x = new float[784];
		for (int y = 6; y <= 22; y++) {
			x[y * 28 + 13 + dx] = 1;
			x[y * 28 + 14 + dx] = 1;
		}
		return x;
	}

	static void samples(List<float[]> xs, List<Integer> ys) {
		for (String name : FONTS) {
			for (int style : STYLES) {
				for (int size : SIZES) {
					Font font = new Font(name, style, size);
					if (!font.getFamily().equals(name)) {
						continue;
					}
					for (double angle : ANGLES) {
						for (int dx = -1; dx <= 1; dx++) {
							for (int dy = -1; dy <= 1; dy++) {
								for (int d = 0; d <= 9; d++) {
									float[] x = glyph((char) ('0' + d), font, angle, dx, dy);
									if (x != null) {
										xs.add(x);
										ys.add(d);
									}
								}
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < 20; i++) {
			xs.add(strokeOne(i % 3 - 1));
			ys.add(1);
		}
	}

	/** Softmax regression by full-batch gradient descent, weights starting at zero. */
	static void train(List<float[]> xs, List<Integer> ys, float[][] w, float[] b) {
		int n = xs.size();
		double rate = 0.5, decay = 1e-4;
		for (int epoch = 0; epoch < 300; epoch++) {
			double[][] gw = new double[10][784];
			double[] gb = new double[10];
			for (int s = 0; s < n; s++) {
				float[] x = xs.get(s);
				double[] p = softmax(x, w, b);
				p[ys.get(s)] -= 1;
				for (int k = 0; k < 10; k++) {
					gb[k] += p[k];
					for (int i = 0; i < 784; i++) {
						if (x[i] != 0) {
							gw[k][i] += p[k] * x[i];
						}
					}
				}
			}
			for (int k = 0; k < 10; k++) {
				b[k] -= rate * gb[k] / n;
				for (int i = 0; i < 784; i++) {
					w[k][i] -= rate * (gw[k][i] / n + decay * w[k][i]);
				}
			}
		}
	}

	static double[] softmax(float[] x, float[][] w, float[] b) {
		double[] z = new double[10];
		double max = Double.NEGATIVE_INFINITY, sum = 0;
		for (int k = 0; k < 10; k++) {
			z[k] = b[k];
			for (int i = 0; i < 784; i++) {
				z[k] += w[k][i] * x[i];
			}
			max = Math.max(max, z[k]);
		}
		for (int k = 0; k < 10; k++) {
			z[k] = Math.exp(z[k] - max);
			sum += z[k];
		}
		for (int k = 0; k < 10; k++) {
			z[k] /= sum;
		}
		return z;
	}

	static double accuracy(List<float[]> xs, List<Integer> ys, float[][] w, float[] b) {
		int ok = 0;
		for (int s = 0; s < xs.size(); s++) {
			double[] p = softmax(xs.get(s), w, b);
			int best = 0;
			for (int k = 1; k < 10; k++) {
				if (p[k] > p[best]) {
					best = k;
				}
			}
			if (best == ys.get(s)) {
				ok++;
			}
		}
		return (double) ok / xs.size();
	}

	/**
	 * The TensorFlow 1.x graph DigitRecognizer reads: input [784] of pixel values 0..255, Reshape to [1,784],
	 * MatMul, Add, Softmax named output [1,10].
	 */
	static void writeGraph(File file, float[][] w, float[] b) throws IOException {
		float[][] wt = new float[784][10];
		for (int k = 0; k < 10; k++) {
			for (int i = 0; i < 784; i++) {
				wt[i][k] = w[k][i] / 255f;
			}
		}
		try (Graph g = new Graph();
				Tensor<?> shape = Tensor.create(new int[]{1, 784});
				Tensor<?> weights = Tensor.create(wt);
				Tensor<?> bias = Tensor.create(b)) {
			Output<?> input = g.opBuilder("Placeholder", "input").setAttr("dtype", DataType.FLOAT)
					.setAttr("shape", Shape.make(784)).build().output(0);
			Output<?> shapeC = constant(g, "shape", shape);
			Output<?> row = g.opBuilder("Reshape", "reshape").addInput(input).addInput(shapeC).build().output(0);
			Output<?> weightsC = constant(g, "weights", weights);
			Output<?> biasC = constant(g, "bias", bias);
			Output<?> mul = g.opBuilder("MatMul", "matmul").addInput(row).addInput(weightsC).build().output(0);
			Output<?> logits = g.opBuilder("Add", "logits").addInput(mul).addInput(biasC).build().output(0);
			g.opBuilder("Softmax", "output").addInput(logits).build();
			write(file, g.toGraphDef());
		}
	}

	static Output<?> constant(Graph g, String name, Tensor<?> value) {
		return g.opBuilder("Const", name).setAttr("dtype", value.dataType()).setAttr("value", value).build().output(0);
	}

	/** lenet.prototxt (Input 1x1x28x28, InnerProduct "ip", Softmax "prob") and its binary NetParameter. */
	static void writeCaffe(File dir, float[][] w, float[] b) throws IOException {
		// The net is named LeNet like Caffe's MNIST example, but that example stacks convolution,
		// pooling and two inner-product layers, while this one has a single InnerProduct layer
		// between the 28x28 input and the softmax, so only the layer names data, ip and prob
		// exist.
		String proto = "name: \"LeNet\"\n"
				+ "layer {\n  name: \"data\"\n  type: \"Input\"\n  top: \"data\"\n"
				+ "  input_param { shape { dim: 1 dim: 1 dim: 28 dim: 28 } }\n}\n"
				+ "layer {\n  name: \"ip\"\n  type: \"InnerProduct\"\n  bottom: \"data\"\n  top: \"ip\"\n"
				+ "  inner_product_param { num_output: 10 }\n}\n"
				+ "layer {\n  name: \"prob\"\n  type: \"Softmax\"\n  bottom: \"ip\"\n  top: \"prob\"\n}\n";
		write(new File(dir, "lenet.prototxt"), proto.getBytes(StandardCharsets.UTF_8));

		float[] flat = new float[10 * 784];
		for (int k = 0; k < 10; k++) {
			System.arraycopy(w[k], 0, flat, k * 784, 784);
		}
		// LayerParameter: name 1, type 2, bottom 3, top 4, blobs 7
		ByteArrayOutputStream layer = new ByteArrayOutputStream();
		string(layer, 1, "ip");
		string(layer, 2, "InnerProduct");
		string(layer, 3, "data");
		string(layer, 4, "ip");
		bytes(layer, 7, blob(new long[]{10, 784}, flat));
		bytes(layer, 7, blob(new long[]{10}, b));
		// NetParameter: name 1, layer 100
		ByteArrayOutputStream net = new ByteArrayOutputStream();
		string(net, 1, "LeNet");
		bytes(net, 100, layer.toByteArray());
		write(new File(dir, "lenet.caffemodel"), net.toByteArray());
	}

	/** BlobProto: shape 7 (BlobShape: packed int64 dim 1), packed float data 5. */
	static byte[] blob(long[] dims, float[] data) {
		ByteArrayOutputStream dimBytes = new ByteArrayOutputStream();
		for (long d : dims) {
			varint(dimBytes, d);
		}
		ByteArrayOutputStream shape = new ByteArrayOutputStream();
		bytes(shape, 1, dimBytes.toByteArray());
		ByteArrayOutputStream floats = new ByteArrayOutputStream();
		for (float f : data) {
			int bits = Float.floatToIntBits(f);
			for (int i = 0; i < 4; i++) {
				floats.write(bits >>> (8 * i));
			}
		}
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		bytes(blob, 7, shape.toByteArray());
		bytes(blob, 5, floats.toByteArray());
		return blob.toByteArray();
	}

	static void string(ByteArrayOutputStream out, int field, String s) {
		bytes(out, field, s.getBytes(StandardCharsets.UTF_8));
	}

	/** A length-delimited field. */
	static void bytes(ByteArrayOutputStream out, int field, byte[] b) {
		varint(out, (field << 3) | 2);
		varint(out, b.length);
		out.write(b, 0, b.length);
	}

	static void varint(ByteArrayOutputStream out, long v) {
		while ((v & ~0x7FL) != 0) {
			out.write((int) ((v & 0x7F) | 0x80));
			v >>>= 7;
		}
		out.write((int) v);
	}

	static void write(File file, byte[] b) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(b);
		}
		System.out.println(file + " " + b.length + " bytes");
	}
}
