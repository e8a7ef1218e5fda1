/*
 * Hands fragments the listener objects for their lists; TransferItemFragment fetches its transfer
 * listener through it.
 */
package jp.co.zensavia.stc.ml;

public interface StcFragmentProxy {

	AddressListAdapter getAddressListAdapter();

	TransferFileListAdapter getTransferFileListAdapter();

	SettingListAdapter getSettingListAdapter();

	LogListAdapter getLogListAdapter();

}
