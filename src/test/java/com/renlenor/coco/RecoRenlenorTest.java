/*
 * Checks RecoRenlenor against grey boards drawn by Boards. RecoMat reads each stone into
 * m_iPointStatus by column and row, and stones() flattens that array into a string for comparison.
 * A failed read must also clear the board read before it. The tests are skipped, not failed, where
 * OpenCV's natives can't be loaded.
 */
package com.renlenor.coco;

import static com.renlenor.coco.RecoRenlenor.BLACK;
import static com.renlenor.coco.RecoRenlenor.EMPTY;
import static com.renlenor.coco.RecoRenlenor.WHITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Before;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

public class RecoRenlenorTest {
	/**
	 * Each entry is {column, row, colour}; on the 9-line board drawn from 46 with 76 between
	 * lines, column 6 lies at x = 46 + 6 * 76 = 502.
	 */
	static final int[][] STONES = {{2, 3, BLACK}, {6, 2, BLACK}, {5, 5, WHITE}, {3, 6, WHITE}};
	/** STONES as stones() gives them, row by row. */
	static final String STONES_READ = "{6, 2, 1}{2, 3, 1}{5, 5, 2}{3, 6, 2}";

	private final RecoRenlenor reco = new RecoRenlenor();

	@Before
	public void loadOpenCV() {
		assumeTrue("OpenCV 2.4's natives are served for x86 only", OpenCVLoader.initDebug());
	}

	/** The board as {column, row, colour} of each stone, row by row. */
	static String stones(RecoRenlenor reco) {
		StringBuilder sb = new StringBuilder();
		// Rows run outer and columns inner, which gives STONES_READ its order: row 2's stone comes
		// before row 3's, though {2, 3} is first in STONES.
		for (int row = 0; row < RecoRenlenor.MAX_POINTS_LINE; row++)
			for (int col = 0; col < RecoRenlenor.MAX_POINTS_LINE; col++)
				if (reco.m_iPointStatus[col][row] != EMPTY)
					sb.append("{" + col + ", " + row + ", " + reco.m_iPointStatus[col][row] + "}");
		return sb.toString();
	}

	@Test
	public void readsEachStoneAtItsColumnAndRow() {
		assertTrue(reco.RecoMat(Boards.draw(700, 700, 9, 76, 46, 46, STONES)));
		assertTrue(reco.m_bScanSuccess);
		assertEquals(STONES_READ, stones(reco));
	}

	@Test
	public void boardCutOffAtLeftAndTopIsAlignedToTheFarEdges() {
		// A 19-line board of which the last 10 columns and rows show.
		Mat mat = Boards.draw(700, 700, 19, 66, 40 - 9 * 66, 40 - 9 * 66, new int[] {9 + 2, 9 + 3, BLACK}, new int[] {9 + 5, 9 + 5, WHITE});
		// x0 = 40 - 9 * 66 = -554 puts columns 0 to 8 off the picture and column 9 at x = 40, so
		// the stones must come back at 11, 12 and 14, 14, their places on the full 19 lines.
		assertTrue(reco.RecoMat(mat));
		assertEquals("{11, 12, 1}{14, 14, 2}", stones(reco));
	}

	@Test
	public void pictureWithoutBoardGivesFalseAndClearsTheLastBoard() {
		assertTrue(reco.RecoMat(Boards.draw(700, 700, 9, 76, 46, 46, STONES)));
		// Zero lines draws only the grey background.
		assertFalse(reco.RecoMat(Boards.draw(700, 700, 0, 76, 46, 46)));
		assertFalse(reco.m_bScanSuccess);
		assertEquals("", stones(reco));

		// A stone and only two lines each way, 24 px apart.
		Mat mat = Boards.draw(700, 700, 0, 76, 46, 46);
		for (int y = 300; y <= 324; y += 24) {
			Core.line(mat, new Point(46, y), new Point(654, y), new Scalar(0), 3);
			Core.line(mat, new Point(y, 46), new Point(y, 654), new Scalar(0), 3);
		}
		Core.circle(mat, new Point(150, 500), Boards.RADIUS, new Scalar(30), -1);
		// Two lines each way, at 300 and 324, with a stone away from them, must still not pass as
		// a board.
		assertFalse(reco.RecoMat(mat));
	}

	@Test
	public void pieceTakesTheColourOfMostOfItsDisc() {
		// Dark over its left 36 of 62 columns, light over the rest.
		Mat piece = new Mat(62, 62, CvType.CV_8UC1, new Scalar(0));
		Core.rectangle(piece, new Point(36, 0), new Point(61, 61), new Scalar(255), -1);
		// 36 of 62 columns is about 58 percent dark, so a bare majority must be enough to give
		// BLACK.
		assertEquals(BLACK, reco.CalcuColor(piece, 100));
	}
}
