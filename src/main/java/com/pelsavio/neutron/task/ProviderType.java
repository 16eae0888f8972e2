package com.pelsavio.neutron.task;

/**
 * Selects the provider: LICENSE is LicenseProvider, SYNC is SyncProvider.
 */
public enum ProviderType
{
	LICENSE, SYNC;
}
