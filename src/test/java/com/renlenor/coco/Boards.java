package com.renlenor.coco;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

/** Draws grey pictures of a board for the tests. */
class Boards {
	static final int RADIUS = 31;

	/**
	 * A board of iLines lines iSpace apart, its top left crossing at (x0, y0), on a cols x rows
	 * picture, with stones of RADIUS; each stone is {column, row, BLACK or WHITE}.
	 */
	static Mat draw(int cols, int rows, int iLines, int iSpace, int x0, int y0, int[]... stones) {
		Mat mat = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(170));
		int iEnd = (iLines - 1) * iSpace;
		for (int i = 0; i < iLines; i++) {
			Core.line(mat, new Point(x0, y0 + i * iSpace), new Point(x0 + iEnd, y0 + i * iSpace), new Scalar(0), 3);
			Core.line(mat, new Point(x0 + i * iSpace, y0), new Point(x0 + i * iSpace, y0 + iEnd), new Scalar(0), 3);
		}
		for (int[] stone : stones) {
			Point centre = new Point(x0 + stone[0] * iSpace, y0 + stone[1] * iSpace);
			boolean bWhite = stone[2] == RecoRenlenor.WHITE;
			Core.circle(mat, centre, RADIUS, new Scalar(bWhite ? 240 : 30), -1);
			if (bWhite)
				Core.circle(mat, centre, RADIUS, new Scalar(30), 2);
		}
		return mat;
	}
}
