/*
 * Keeps a bounded list of serialized snapshots of the model and its perspective, where
 * stackPointer marks the newest snapshot that undo would restore and any entries above it are redo
 * targets. Callers archive before each edit. When undo starts from the top, it first archives the
 * live state so that redo can return to it. setModel writes a restored snapshot back into the view
 * and redraws it.
 */
package net.brivomex.mobile.moledit.misc;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.util.SerializationUtil;
import net.brivomex.mobile.moledit.controller.MolViewController;
import net.brivomex.mobile.preferences.Preferences;

public class UndoBuffer {

	private MolViewController.MolViewInterface molView;

	private int stackPointer;

	private ArrayList<ByteBuffer> undoBuffer;

	public UndoBuffer(MolViewController.MolViewInterface molView) {

		this.molView = molView;
		stackPointer = -1;
		undoBuffer = new ArrayList<ByteBuffer>(5);
	}

	public boolean hasUndo() {

		return stackPointer >= 0;
	}

	public boolean hasRedo() {

		return stackPointer < (undoBuffer.size() - 2);
	}

	public void archiveModelForUndo() {

		int limit = Preferences.getInstance().undoLevels;
		undoBuffer.ensureCapacity(limit);

		// discard any redo states above the current position
		while (undoBuffer.size() - 1 > stackPointer)
			undoBuffer.remove(stackPointer + 1);
		if (undoBuffer.size() >= limit) {
			undoBuffer.remove(0);
			// Removing the oldest entry shifts the others down, so the pointer is reset to sit
			// just below the slot the new snapshot takes.
			stackPointer = limit - 2;
		}
		undoBuffer.add(++stackPointer, getModel());
	}

	public void undo() {

		if (hasUndo()) {
			// Example: after archiving A and editing to B, undo stores B to give [A,B], restores A
			// and leaves stackPointer at -1, and redo then restores index 1, which is B.
			if (stackPointer == undoBuffer.size() - 1) {
				archiveModelForUndo();
				stackPointer--;
			}
			setModel(undoBuffer.get(stackPointer--));
		}
	}

	public void redo() {

		if (hasRedo()) {
			setModel(undoBuffer.get(++stackPointer + 1));
		}
	}

	private ByteBuffer getModel() {

		return SerializationUtil.modelToByteBuffer(molView.getModel(), molView
				.getPerspective());
	}

	protected void setModel(ByteBuffer buf) {

		Model model = SerializationUtil.byteBufferToModel(buf);
		molView.setModel(model);
		SerializationUtil
				.byteBufferToPerspective(buf, molView.getPerspective());
		molView.rebuildView();
		molView.drawView();
	}
}
