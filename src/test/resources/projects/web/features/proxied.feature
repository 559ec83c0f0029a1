Feature: Proxied

  Scenario: A page through the browser proxy
    When I navigate to "http://automix.test:8080/proxied"
    Then SecondPage.title text should be "Through the proxy"
    And the base URL should be "automix.test:8080"
