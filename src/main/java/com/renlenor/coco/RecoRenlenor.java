/*
 * Recognizes stones on a Go-style grid in a grayscale image and fills a 19 by 19 status array with
 * EMPTY, BLACK or WHITE. RecoMat resets the state and then runs a fixed chain. It thresholds the
 * image, finds stones as Hough circles and votes each stone's color, and paints a cross over each
 * stone so the grid lines stay continuous. It then detects line segments, splits them into
 * horizontal and vertical sets, prunes them, and maps each stone to the row and column of the
 * lines it sits on. Each stage fills fields that the next one reads (m_circles,
 * m_fAveragePieceRadius, m_hLines, m_vLines), so the order matters, and any failing stage leaves
 * m_bScanSuccess false.
 */
package com.renlenor.coco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class RecoRenlenor {

	// Variables and constants

	public final static int EMPTY = 0;
	/**
	 * Stone colors written into m_iPointStatus; every other cell keeps the EMPTY value that Clear
	 * sets.
	 */
	public final static int BLACK = 1;
	public final static int WHITE = 2;

	/**
	 * Largest grid size: it sizes m_iPointStatus, bounds the smallest stone radius and the row or
	 * column count CalcuPoints accepts, and is the board size used to shift a partly visible grid.
	 */
	public final static int MAX_POINTS_LINE = 19;
	/**
	 * Fewest grid lines accepted per direction; it also sets the largest stone radius, as if this
	 * many spacings filled the image width.
	 */
	public final static int MIN_POINTS_LINE = 8;
	/**
	 * A segment whose y change is under this many pixels counts as horizontal, and one whose x
	 * change is under it counts as vertical; a segment meeting both tests goes into both lists.
	 */
	public final static int MAX_LINE_BIAS = 300;
	
	/**
	 * Pixel margins used only in the radius bounds of ExtractCircles; MAX_MARGIN is taken off each
	 * side of the width.
	 */
	public final static int MIN_MARGIN = 0;
	public final static int MAX_MARGIN = 100;

	public boolean m_bScanSuccess;

	/**
	 * Indexed [column][row], as CalcuPoints writes it.
	 */
	public int[][] m_iPointStatus;

	private Mat m_matCircles;
	/**
	 * Each entry is {x, y, radius, color}; ExtractCircles fills the color slot after the boundary
	 * filter.
	 */
	private Vector<int[]> m_circles;

	/**
	 * Segments stored as {x1, y1, x2, y2}; ExtractLines orders them left to right or top to bottom
	 * and then sorts each list by its first endpoint.
	 */
	private Vector<int[]> m_hLines;
	private Vector<int[]> m_vLines;

	/**
	 * Mean stone radius; it scales the line gap, the duplicate and spacing limits, and the
	 * point-on-line tolerance, so ExtractCircles must set it before ExtractLines runs.
	 */
	private float m_fAveragePieceRadius;

	// Horizontal lines sort
	Comparator<int[]> SortHorizontalLine = new Comparator<int[]>() {
		public int compare(int[] v1, int[] v2) {
			// After endpoint normalization this is the y of the left end.
			return (v1[1] - v2[1]);
		};
	};

	// Vertical lines sort
	Comparator<int[]> SortVerticalLine = new Comparator<int[]>() {
		public int compare(int[] v1, int[] v2) {
			// After endpoint normalization this is the x of the top end.
			return (v1[0] - v2[0]);
		};
	};	

	public RecoRenlenor() {
		m_iPointStatus = new int[MAX_POINTS_LINE][MAX_POINTS_LINE];
		m_circles = new Vector<int[]>();

		m_hLines = new Vector<int[]>();
		m_vLines = new Vector<int[]>();

		Clear();
	}

	/*
	 * Reset results
	 */
	void Clear(){
		m_bScanSuccess = false;

		for (int i = 0; i < MAX_POINTS_LINE; i++) {
			for (int j = 0; j < MAX_POINTS_LINE; j++) {
				m_iPointStatus[i][j] = RecoRenlenor.EMPTY;
			}
		}
		m_hLines.clear();
		m_vLines.clear();
		m_circles.clear();
	}

	/**
	 * Returns true only when circles are found, at least five lines remain in each direction, and
	 * an 8 to 19 grid is matched both ways; m_iPointStatus holds results only in that case.
	 */
	public boolean RecoMat(Mat matGray){
		Clear();
		boolean bResult = false;

		// The clone only supplies an output buffer, and PrepareImage overwrites its contents.
		Mat matThresholded = matGray.clone();

		// ------------------ Preprocess ---------------------
		PrepareImage(matGray, matThresholded);


		// ------------------- Extract circles ----------------
		if(ExtractCircles(matGray, matThresholded)){


			// ------------------- Convert circles to crosses ----------------
			CircleToCross(matThresholded);

			// ------------------- Extract lines ----------------
			if(ExtractLines(matThresholded)){

				// ------------------- Calculate points ----------------
				if(CalcuPoints()){
					m_bScanSuccess = true;
					bResult = true;
				}
			}
		}

		return bResult;
	}

	/*
	 * Preprocess
	 */
	void PrepareImage(Mat matGray, Mat matThresholded){
		// Each pixel is compared with the mean of its 21 by 21 neighborhood minus 10; the inverted
		// mode turns darker pixels to 255, so dark grid lines and stone edges become foreground.
		int blockSize = 21;
		double C = 10.0;
		Imgproc.adaptiveThreshold(
				matGray,
				matThresholded,
				255.0,
				Imgproc.ADAPTIVE_THRESH_MEAN_C,
				Imgproc.THRESH_BINARY_INV,
				blockSize,
				C);

		// The median filter removes isolated specks, and the Gaussian blur then softens edges for
		// the gradient-based circle search.
		Imgproc.medianBlur(matThresholded, matThresholded, 3);
		Imgproc.GaussianBlur(matThresholded, matThresholded, new Size(5, 5), 1.5);
	}

	/*
	 * Extract chess pieces
	 */
	boolean ExtractCircles(Mat matGray, Mat matThresholded){
		boolean bResult = false;
		m_matCircles = new Mat();

		// For an 800-pixel-wide image the bounds are max = 800 / 8 / 2 = 50 and min = (800 - 200)
		// / 19 / 2 = 15. Any width of 237 or less gives min = 0 and fails the check below.
		int iMaxRadius = (matGray.cols() + MIN_MARGIN) / MIN_POINTS_LINE / 2;
		int iMinRadius = (matGray.cols() - MAX_MARGIN * 2) / MAX_POINTS_LINE / 2;

		if(iMaxRadius > 0 && iMinRadius > 0){
			int myAccumulator = 65;
			// The accumulator runs at half resolution, detected centers must be at least one
			// minimum diameter apart, the upper Canny threshold is 350, and a circle needs 65
			// votes.
			Imgproc.HoughCircles(
					matThresholded, 
					m_matCircles, 
					Imgproc.CV_HOUGH_GRADIENT,
					2.0, 
					iMinRadius * 2,
					350.0, 
					myAccumulator,
					iMinRadius, 
					iMaxRadius);

			// No circles, or more than 19 * 19 = 361, rejects the image.
			if(m_matCircles.cols() >= 1 && m_matCircles.cols() <= MAX_POINTS_LINE * MAX_POINTS_LINE){  // circles found

				// Extract m_circles
				for (int i = 0; i < m_matCircles.cols(); i++) {
					int x = (int)m_matCircles.get(0, i)[0];
					int y = (int)m_matCircles.get(0, i)[1];
					int r = (int)m_matCircles.get(0, i)[2];

					// Keeps only circles whose bounding square lies strictly inside the image, so
					// the submat below stays in range.
					if(x > r && y > r && x + r < matThresholded.cols() && y + r < matThresholded.rows()){
						int circle[] = new int[4];
						circle[0] = x;
						circle[1] = y;
						circle[2] = r;
						m_circles.add(circle);
					}
				}

				// Calculate piece type
				for (int i = 0; i < m_circles.size(); i++) {
					int x = m_circles.get(i)[0];
					int y = m_circles.get(i)[1];
					int r = m_circles.get(i)[2];					
					Rect rect = new Rect(x-r, y-r, r*2, r*2);
					Mat matPiece = matGray.submat(rect);
					// Gray values of 100 or more count as white.
					m_circles.get(i)[3] = CalcuColor(matPiece, 100);
				}

				// Calculate piece average radius
				m_fAveragePieceRadius = 0;
				for (int i = 0; i < m_circles.size(); i++) {
					m_fAveragePieceRadius += m_circles.get(i)[2];
				}
				m_fAveragePieceRadius /= m_circles.size();

				bResult = true;
			}		
		}

		return bResult;
	}

	/*
	 * Get the main color of a piece: WHITE or BLACK
	 */
	int CalcuColor(Mat matPiece, int iStandard){
		int iWhiteCnt = 0;
		int iBlackCnt = 0;
		int rows = matPiece.rows();
		int iChannels = matPiece.channels();
		int datacount = matPiece.cols() * iChannels;

		// Only pixels strictly inside the disc inscribed in the patch vote. For a 30 by 30 patch
		// the center is (15, 15) and the radius 15, so pixel (0, 0) is excluded while row 2,
		// column 15 counts (169 < 225).
		int iCenterX = matPiece.cols() / 2;
		int iCenterY = matPiece.rows() / 2;
		int iRadius = iCenterX;

		for( int r = 0; r < rows; r++ ){
			for (int i = 0; i < datacount; i++ ){
				boolean bIsInCircle = (r - iCenterY) * (r - iCenterY) + (i / iChannels - iCenterX) * (i / iChannels - iCenterX) < iRadius * iRadius;
				if(bIsInCircle){
					if(matPiece.get(r, i)[0] >= iStandard){
						iWhiteCnt++;
					}else{
						iBlackCnt++;
					}
				}
			}
		}

		// A tie goes to BLACK.
		return iWhiteCnt > iBlackCnt? WHITE : BLACK;
	}


	/*
	 * Convert circles to crosses
	 */
	void CircleToCross(Mat mat){
		if(mat.channels() == 1){
			double white[] = new double[1];
			white[0] = 255;

			double black[] = new double[1];
			black[0] = 0;

			for (int i = 0; i < m_circles.size(); i++) {
				// The stone's bounding square, grown by 5 pixels and clipped to the image; a stone
				// at (100, 100) with radius 15 gives x1 = 80 and x2 = 120.
				int x1 = m_circles.get(i)[0]-m_circles.get(i)[2]-5;
				int y1 = m_circles.get(i)[1]-m_circles.get(i)[2]-5;
				int x2 = m_circles.get(i)[0]+m_circles.get(i)[2]+5;
				int y2 = m_circles.get(i)[1]+m_circles.get(i)[2]+5;

				if(x1 < 0) x1 = 0;
				if(y1 < 0) y1 = 0;
				if(x2 >= mat.cols()) x2 = mat.cols() - 1;
				if(y2 >= mat.rows()) y2 = mat.rows() - 1;

				for(int r = y1; r <= y2; r++){
					for(int c = x1; c <= x2; c++){
						// Paints a plus sign 5 pixels thick through the center, with each arm
						// inset 10 pixels from the grown square. For the stone above, the
						// horizontal arm covers rows 98 to 102 and columns 90 to 110, giving
						// HoughLinesP foreground along the grid lines the stone covers.
						if((r >= m_circles.get(i)[1]-2 && r <= m_circles.get(i)[1]+2 && c >= x1+10 && c <= x2-10) || 
								(c >= m_circles.get(i)[0]-2 && c <= m_circles.get(i)[0]+2 && r >= y1+10 && r <= y2-10)) 
						{
							mat.put(r, c, white);
						}
					}
				}
			}
		}
	}

	/**
	 * Squared length, used only to compare two segments.
	 */
	int SqrLen(int[] l){
		return (l[0] - l[2]) * (l[0] - l[2]) + (l[1] - l[3]) * (l[1] - l[3]);
	}

	/*
	 * Extract lines
	 */
	boolean ExtractLines(Mat mat){  //Input: edge image, Output: horizontal and vertical lines
		// A segment must span at least half the image width and collect a quarter of the width in
		// votes. Gaps of up to one mean stone diameter are bridged, so a line can run across
		// stones.
		int iLineMinLen = mat.cols() / 2;  
		double rho = 1;  
		double theta = Math.PI / 180;  
		int iVoteNum = iLineMinLen / 2;  
		double minLineLength = mat.cols() / 2;  
		double maxLineGap = m_fAveragePieceRadius * 2;  

		Mat lines = new Mat();

		Imgproc.HoughLinesP(mat, lines, rho, theta, iVoteNum, minLineLength, maxLineGap);  

		// Transform raw lines to horizontal and vertical lines
		for (int i = 0; i < lines.cols(); i++)  
		{  
			int line[] = new int[4];  
			lines.get(0, i, line);

			if(Math.abs(line[1] - line[3]) < MAX_LINE_BIAS){
				m_hLines.add(line);
			}  

			if(Math.abs(line[0] - line[2]) < MAX_LINE_BIAS){
				m_vLines.add(line);
			}			
		}   

		// Eight segments are required before pruning; the result below needs only five after
		// pruning.
		if(m_hLines.size() < MIN_POINTS_LINE || m_vLines.size() < MIN_POINTS_LINE){
			return false;
		}

		// Exchange x1, y1 with x2, y2 so that they go from left to right, top to bottom
		for(int i = 0; i < m_hLines.size(); i++){
			if(m_hLines.get(i)[0] > m_hLines.get(i)[2]){
				int t = m_hLines.get(i)[0];
				m_hLines.get(i)[0] = m_hLines.get(i)[2];
				m_hLines.get(i)[2] = t;

				t = m_hLines.get(i)[1];
				m_hLines.get(i)[1] = m_hLines.get(i)[3];
				m_hLines.get(i)[3] = t;
			}
		}

		// After the swap, index 0 holds the top x and index 2 the bottom x.
		for(int i = 0; i < m_vLines.size(); i++){
			if(m_vLines.get(i)[1] > m_vLines.get(i)[3]){
				int t = m_vLines.get(i)[0];
				m_vLines.get(i)[0] = m_vLines.get(i)[2];
				m_vLines.get(i)[2] = t;

				t = m_vLines.get(i)[1];
				m_vLines.get(i)[1] = m_vLines.get(i)[3];
				m_vLines.get(i)[3] = t;
			}
		}

		// Sort Lines
		Collections.sort(m_hLines, this.SortHorizontalLine);
		Collections.sort(m_vLines, this.SortVerticalLine);

		// Delete duplicate lines;
		for(int i = 0; i < m_hLines.size() - 1; i++){
			// Neighbors whose start and end offsets are both under half the mean radius count as
			// one grid line, and the shorter one is dropped (the second one on equal length). With
			// radius 16, lines at y 200 and 205 differ by 5 < 8. The i-- cancels the loop
			// increment, so the same index is compared again with its new neighbor.
			if(m_hLines.get(i + 1)[1] - m_hLines.get(i)[1] < m_fAveragePieceRadius / 2 && 
					m_hLines.get(i + 1)[3] - m_hLines.get(i)[3] < m_fAveragePieceRadius / 2) {

				if(SqrLen(m_hLines.get(i)) < SqrLen(m_hLines.get(i + 1))){
					m_hLines.remove(i);
				}else{
					m_hLines.remove(i + 1);
				}				

				i--;
				continue;
			}
		}

		for(int i = 0; i < m_vLines.size() - 1; i++){
			if(m_vLines.get(i + 1)[0] - m_vLines.get(i)[0] < m_fAveragePieceRadius / 2 && 
					m_vLines.get(i + 1)[2] - m_vLines.get(i)[2] < m_fAveragePieceRadius / 2) {

				if(SqrLen(m_vLines.get(i)) < SqrLen(m_vLines.get(i + 1))){
					m_vLines.remove(i);
				}else{
					m_vLines.remove(i + 1);
				}				

				i--;
				continue;
			}
		}

		// Delete lines which have strange gaps
		DeleteStrangeLines();

		return !(m_hLines.size() < 5 || m_vLines.size() < 5);
	}

	/**
	 * Repeatedly finds the first neighboring pair closer than 1.5 mean radii, removes one line of
	 * it, and rescans. It stops when no close pair is left or fewer than three lines remain.
	 */
	void DeleteStrangeLines(){
		float fMinSpace = m_fAveragePieceRadius * 1.5f;

		// Horizontal lines
		while(m_hLines.size() >= 3){
			boolean bDeleted = false;

			for(int i = 0; i <= m_hLines.size() - 2; i++){
				if(m_hLines.get(i + 1)[1] - m_hLines.get(i)[1] < fMinSpace){
					// For a close pair at the start, the second line is dropped if it is also
					// close to the third line; otherwise the first line is dropped.
					if(i == 0){
						if(m_hLines.get(i + 2)[1] - m_hLines.get(i + 1)[1] < fMinSpace){
							m_hLines.remove(i + 1);
						}else{
							m_hLines.remove(i);
						}
					}else if(i == m_hLines.size() - 2){
						if(m_hLines.get(m_hLines.size() - 2)[1] - m_hLines.get(m_hLines.size() - 3)[1] < fMinSpace){
							m_hLines.remove(m_hLines.size() - 2);
						}else{
							m_hLines.remove(m_hLines.size() - 1);
						}
					}else{
						// In the middle, the member of the pair with the smaller outer gap is
						// dropped, and the first member on a tie. With radius 15 (spacing limit
						// 22.5), lines at 0, 40, 50 and 90 have equal outer gaps of 40, so 40 is
						// removed.
						int iBefore = m_hLines.get(i)[1] - m_hLines.get(i - 1)[1];
						int iAfter = m_hLines.get(i + 2)[1] - m_hLines.get(i + 1)[1];

						if(iBefore > iAfter){
							m_hLines.remove(i + 1);
						}else{
							m_hLines.remove(i);
						}
					}

					bDeleted = true;
					break;
				}

			}

			if(!bDeleted || m_hLines.size() < 3) break;
		}


		// Vertical lines
		while(m_vLines.size() >= 3){
			boolean bDeleted = false;
			for(int i = 0; i <= m_vLines.size() - 2; i++){
				if(m_vLines.get(i + 1)[0] - m_vLines.get(i)[0] < fMinSpace){
					if(i == 0){
						if(m_vLines.get(i + 2)[0] - m_vLines.get(i + 1)[0] < fMinSpace){
							m_vLines.remove(i + 1);
						}else{
							m_vLines.remove(i);
						}						
					}else if(i == m_vLines.size() - 2){
						if(m_vLines.get(m_vLines.size() - 2)[0] - m_vLines.get(m_vLines.size() - 3)[0] < fMinSpace){
							m_vLines.remove(m_vLines.size() - 2);
						}else{
							m_vLines.remove(m_vLines.size() - 1);
						}
					}else{
						int iBefore = m_vLines.get(i)[0] - m_vLines.get(i - 1)[0];
						int iAfter = m_vLines.get(i + 2)[0] - m_vLines.get(i + 1)[0];

						if(iBefore > iAfter){
							m_vLines.remove(i + 1);
						}else{
							m_vLines.remove(i);
						}
					}

					bDeleted = true;
					break;
				}
			}

			if(!bDeleted || m_vLines.size() < 3) break;
		}
	}

	/**
	 * Gathers stone centers and every horizontal-vertical intersection as candidate points,
	 * numbers the lines that carry enough of them, and writes each stone's color at its row and
	 * column.
	 */
	boolean CalcuPoints(){
		Vector<PIECEPOINT> points = new Vector<PIECEPOINT>();

		for(int i = 0; i < m_circles.size(); i++){
			PIECEPOINT point = new PIECEPOINT();
			point.x = m_circles.get(i)[0];
			point.y = m_circles.get(i)[1];
			point.m_bIsCircle = true;
			point.m_iCircleIndex = i;
			points.add(point);
		}

		for(int h = 0; h < m_hLines.size(); h++){
			for(int v = 0; v < m_vLines.size(); v++){
				Point pt = new Point(-1, -1);
				if(detectIntersect(m_vLines.get(v), m_hLines.get(h), pt)){
					if(pt.x >= 0 && pt.y >=0){ // prevent potential bug
						PIECEPOINT point = new PIECEPOINT();
						point.x = pt.x;
						point.y = pt.y;
						point.m_bIsCircle = false;
						points.add(point);
					}
				}
			}
		}

		// Test row belongings
		int iCellRows = 0;  // number row lines, which is actually cell rows+1
		int iCellCols = 0;
		// A line becomes a numbered row only if at least five points, stones or intersections, lie
		// within half a mean radius of it. Numbering follows the sorted top-to-bottom order, and a
		// point near two lines keeps the later number.
		for(int iL = 0; iL < m_hLines.size(); iL++){
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for(int iP = 0; iP < points.size(); iP++){
				if(PointOnLine(points.get(iP), m_hLines.get(iL), m_fAveragePieceRadius / 2)){
					indexes.add(iP);
				}
			}

			if(indexes.size() >= 5){
				for(int ii = 0; ii < indexes.size(); ii++){
					points.get(indexes.get(ii)).m_iRowIndex = iCellRows;
				}										

				iCellRows++;
			}
		}


		// Test column belongings
		for(int iL = 0; iL < m_vLines.size(); iL++){
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for(int iP = 0; iP < points.size(); iP++){
				if(PointOnLine(points.get(iP), m_vLines.get(iL), m_fAveragePieceRadius / 2)){
					indexes.add(iP);
				}
			}

			if(indexes.size() >= 5){
				for(int ii = 0; ii < indexes.size(); ii++){
					points.get(indexes.get(ii)).m_iColIndex = iCellCols;
				}										

				iCellCols++;
			}
		}

		if(iCellRows < MIN_POINTS_LINE || iCellRows > MAX_POINTS_LINE || iCellCols < MIN_POINTS_LINE || iCellCols > MAX_POINTS_LINE){
			return false;
		}

		boolean bLeftOut, bUpOut;
		int iTempCnt = 0;
		for(int i = 0; i < m_hLines.size(); i++){
			// At least three horizontal lines starting over 20 pixels left of the leftmost
			// vertical line mean the visible columns are the right side of the board. For example,
			// 12 columns give an offset of 19 - 12 = 7, mapping columns 0 to 11 onto 7 to 18. Rows
			// are shifted the same way below.
			if(m_hLines.get(i)[0] < Math.min(m_vLines.get(0)[0], m_vLines.get(0)[2]) - 20){
				iTempCnt++;
			}
		}
		bLeftOut = iTempCnt >= 3;

		iTempCnt = 0;
		for(int i = 0; i < m_vLines.size(); i++){
			if(m_vLines.get(i)[1] < Math.min(m_hLines.get(0)[1], m_hLines.get(0)[3]) - 20){
				iTempCnt++;
			}
		}
		bUpOut = iTempCnt >= 3;

		int iXtoBoard = 0;
		int iYtoBoard = 0;

		if(bLeftOut){
			iXtoBoard = MAX_POINTS_LINE - iCellCols;
		}

		if(bUpOut){
			iYtoBoard = MAX_POINTS_LINE - iCellRows;
		}

		for(int i = 0; i < points.size(); i++){
			// Only stones that got both indices are written; intersections serve only to count
			// lines.
			if(points.get(i).m_bIsCircle && points.get(i).m_iColIndex >= 0 && points.get(i).m_iRowIndex >= 0){
				int x = points.get(i).m_iColIndex + iXtoBoard;
				int y = points.get(i).m_iRowIndex + iYtoBoard;
				m_iPointStatus[x][y] = m_circles.get(points.get(i).m_iCircleIndex)[3];
			}
		}

		return true;
	}

	/*
	 * Judge whether two lines intersect
	 */
	boolean detectIntersect(int line1[], int line2[], Point pt){
		// Intersects the infinite lines through the two segments. The point is rejected if it lies
		// more than 20 pixels outside either segment's bounding box.
		double x11 = line1[0];	double y11 = line1[1];	double x12 = line1[2];	double y12 = line1[3];
		double x21 = line2[0];	double y21 = line2[1];	double x22 = line2[2];	double y22 = line2[3];

		double x0, y0;
		// Ends within 2 pixels in x are treated as exactly vertical at x11, which avoids a
		// near-infinite slope; the other line's slope then gives y.
		if(Math.abs(x11 - x12) < 2){
			double k2 = (y22 - y21) / (x22 - x21);
			x0 = x11;
			y0 = k2 * (x0 - x21) + y21;
		}else if(Math.abs(x21 - x22) < 2){
			double k1 = (y12 - y11) / (x12 - x11);
			x0 = x21;
			y0 = k1 * (x0 - x11) + y11;
		}else{
			double k1 = (y12 - y11) / (x12 - x11);
			double k2 = (y22 - y21) / (x22 - x21);

			// Slopes within 1e-6 are treated as parallel, with no intersection.
			if(Math.abs(k1 - k2) < 0.000001) return false;

			// Solve equation set:
			// y = k1 * (x - x11) + y11;
			// y = k2 * (x - x21) + y21;
			// (x1 - x2) * x = y1 - y2 + k2 * x2 - k1 * x1;

			x0 = (y21 - y11 - (k2 * x21 - k1 * x11)) / (k1 - k2);
			y0 = k1 * (x0 - x11) + y11;
		}

		// Test whether the solution exceeds the boundary of two lines
		double delta = 20;
		if(x0 < Math.min(x11, x12) - delta || x0 > Math.max(x11, x12) + delta ||
				y0 < Math.min(y11, y12) - delta || y0 > Math.max(y11, y12) + delta ||
				x0 < Math.min(x21, x22) - delta || x0 > Math.max(x21, x22) + delta ||
				y0 < Math.min(y21, y22) - delta || y0 > Math.max(y21, y22) + delta){
			return false;
		}

		// The coordinates are truncated to whole pixels.
		pt.x = (int)x0;
		pt.y = (int)y0;
		return true;
	}

	/**
	 * After a bounding-box test widened by the tolerance, the line's y at the point's x (or its x
	 * at the point's y for steep lines) is compared with the point. For the line (0,100)-(200,110)
	 * and the point (50,104), tempY = 102.5, which is within a tolerance of 7.5.
	 */
	boolean PointOnLine(PIECEPOINT point, int[] line, double dblAllowDelta){
		double x0 = point.x;
		double y0 = point.y;

		double x1 = line[0];
		double y1 = line[1];

		double x2 = line[2];
		double y2 = line[3];

		if(x0 < Math.min(x1, x2) - dblAllowDelta || x0 > Math.max(x1, x2) + dblAllowDelta ||
				y0 < Math.min(y1, y2) - dblAllowDelta || y0 > Math.max(y1, y2) + dblAllowDelta){
			return false;
		}

		if(Math.abs(y2 - y1) < Math.abs(x2 - x1)){  // almost horizontal
			double tempY;

			if(Math.abs(x0 - x1) < Math.abs(x0 - x2)){		// x0 should between x1 and x2, though points can be out of range, so we choose the closer one 
				tempY = (y1 - y2) * (x0 - x2) / (x1 - x2) + y2;
			}else{
				tempY = (y2 - y1) * (x0 - x1) / (x2 - x1) + y1;
			}

			return (Math.abs(y0 - tempY) < dblAllowDelta);
		}else{				// almost vertical
			double tempX;

			if(Math.abs(y0 - y1) < Math.abs(y0 - y2)){		// y0 should between y1 and y2, though points can be out of range, so we choose the closer one 
				tempX = (x1 - x2) * (y0 - y2) / (y1 - y2) + x2;
			}else{
				tempX = (x2 - x1) * (y0 - y1) / (y2 - y1) + x1;
			}

			return (Math.abs(x0 - tempX) < dblAllowDelta);
		}
	}
}
