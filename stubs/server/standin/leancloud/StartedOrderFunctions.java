// Stand-in for the app's LeanCloud cloud functions of started orders (details, balance, gather info, finish): see CloudFunctions.
package standin.leancloud;

public class StartedOrderFunctions {
}
