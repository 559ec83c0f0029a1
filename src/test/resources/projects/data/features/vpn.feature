Feature: VPN

  Scenario: Opening and closing Pulse Secure
    When I open Pulse Secure as "ada" with "s3cret"
    Then opening Pulse Secure as "ada" with "wrong-pass" fails after 2 tries
    And I close Pulse Secure
