package com.raizlabs.android.dbflow.runtime.transaction;

import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Update;

/**
 * Stand-in for DBFlow 2.2's UpdateTransaction: sets the given column values in the rows the
 * where conditions select.
 */
public class UpdateTransaction<T> extends QueryTransaction<T> {

    private final ConditionQueryBuilder<T> where;

    private final Condition[] set;

    public UpdateTransaction(DBTransactionInfo info, ConditionQueryBuilder<T> where, Condition... set) {
        super(info);
        this.where = where;
        this.set = set;
    }

    @Override
    public void onExecute() {
        Update.table(where.getTable()).set(set).where(where).queryClose();
    }
}
