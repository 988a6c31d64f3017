/*
 * Holds the state of one grid calculation: a message, a total length, a step counter and a
 * finished flag, all settable by callers. The property classes' calculateGridIncremental calls
 * incrementProgress once per z-plane, just before computing that plane.
 */
package net.brivomex.cubegen;

/**Tracks the message, length and progress of a grid calculation.*/

public class CalculationProgress {
    private String calculationMessage = "";
    private int calculationLength = 0;
    /**
     * Starts at zero, so a run over planes zMin to zMax ends at zMax-zMin, for example 3 for
     * planes 2 to 5.
     */
    private int calculationProgress = 0;
    private boolean finished = false;

    public String getCalculationMessage()
    {
	return calculationMessage;
    }

    public void setCalculationMessage(String calculationMessage)
    {
	this.calculationMessage = calculationMessage;
    }

    public int getCalculationLength()
    {
	return calculationLength;
    }

    public void setCalculationLength(int calculationLength)
    {
	this.calculationLength = calculationLength;
    }

    public int getCalculationProgress()
    {
	return calculationProgress;
    }

    public void setCalculationProgress(int calculationProgress)
    {
	this.calculationProgress = calculationProgress;
    }
    
    public void incrementProgress()
    {
	setCalculationProgress(getCalculationProgress()+1);
    }

    public boolean getFinished()
    {
	return finished;
    }

    public void setFinished(boolean finished)
    {
	this.finished = finished;
    }
}
