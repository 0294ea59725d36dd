package com.renlenor.coco;

/*
 * A candidate point of the board: a piece centre or a grid intersection
 */
public class PIECEPOINT {
	public double x;
	public double y;

	public boolean m_bIsCircle;
	public int m_iCircleIndex;

	// -1 until CalcuPoints finds the row or column the point lies on
	public int m_iRowIndex = -1;
	public int m_iColIndex = -1;
}
