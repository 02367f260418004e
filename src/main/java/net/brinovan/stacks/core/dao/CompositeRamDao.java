/*
 * In-memory Composite store; cleaning up a non-null composite asks the sequence DAO to drop its id
 * as media.
 */
package net.brinovan.stacks.core.dao;

import net.brinovan.stacks.core.shared.dto.Composite;

public class CompositeRamDao extends RamDao<Composite> {

	@Override
	public CompositeRamDao copy() {
		return (CompositeRamDao) copyTo(new CompositeRamDao());
	}

	@Override
	void cleanup(Composite c) {
		if (c != null) {
			config.getDataAccess().getSequenceDao().removeMedia(c.id);
		}
	}

}
