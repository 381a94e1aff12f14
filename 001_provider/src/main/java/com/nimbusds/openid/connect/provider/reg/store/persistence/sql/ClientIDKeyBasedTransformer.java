package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.jooq.Condition;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Abstract base class for transformers having a {@link ClientIDWithTID} key,
 * a {@link ClientID} with an optional {@link TID}.
 */
abstract class ClientIDKeyBasedTransformer<V> implements SQLRecordTransformer<ClientIDWithTID, V> {
	
	
	/**
	 * Flag indicating whether to use the optional tenantID.
	 */
	protected boolean isMultiTenant = false;
	

	/**
	 * SQL dialect.
	 */
	protected SQLDialect sqlDialect;
	
	
	/**
	 * Extended SQL field transformer.
	 */
	protected ExtendedSQLFieldTransformer ft;
	
	
	@Override
	public void init(final InitParameters initParams) {
		// The tenant mode is fixed at init time, so keys and table layouts stay consistent for the
		// life of this transformer.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();
		ft = new ExtendedSQLFieldTransformer(sqlDialect);
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final ClientIDWithTID key) {
		
		// In multi-tenant mode the key carries both tenant and client ID; otherwise the tenant
		// half is null and only the client ID is matched.
		Pair<TID,ClientID> keys = Pair.of(key.getTenantID(), key.getClientID());
		
		TID tenantID = keys.getLeft();
		ClientID clientID = keys.getRight();
		
		// Both columns are matched because the primary key is (client_id, tid) when multi-tenant,
		// so a client ID alone can match rows of several tenants.
		if (tenantID != null) {
			// Multi-tenant, include tenant ID
			return Collections.singleton(
			       DSL.field("client_id", String.class).equal(clientID.getValue()).
					and(DSL.field("tid", String.class).eq(tenantID.getValue())));
		} else {
			return Collections.singleton(
				DSL.field("client_id", String.class).equal(clientID.getValue()));
		}
	}
}
