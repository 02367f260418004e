/*
 * Minimal store contract for Storable objects: fetch one by key (failing if absent), save one, and
 * list all.
 */
package net.brinovan.stacks.core.dao;

import java.util.List;

import net.brinovan.stacks.core.shared.dto.Storable;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

public interface Dao<T extends Storable> {

	public T get(String key) throws ObjectNotFoundException;

	public T set(T obj);

	public List<T> list();

}
