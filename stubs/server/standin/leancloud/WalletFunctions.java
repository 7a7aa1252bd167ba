// Stand-in for the app's LeanCloud cloud functions of wallet, balance and invite awards: see CloudFunctions.
package standin.leancloud;

public class WalletFunctions {
}
